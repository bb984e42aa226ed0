package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Builds broad prefixes of fifteen locations. Index 0 is the owner seed, index 1 the primary
 * outpost, and indexes 2 to 14 take one child from each depth's candidate list.
 */
public final class C3LocalPlaceCatalog {

    /**
     * One primary outpost choice: its variant, child slot, template and domain entry.
     */
    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // Child index must lie in 0..255 and the variant ordinal must not be negative.
            // Anything outside these ranges is rejected when the record is built.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    /**
     * A completed prefix attempt. The placements are copied into an immutable list.
     */
    private record V8BroadPrefixAttempt(List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost, int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // A valid attempt has at least the owner and its outpost, and a coverage floor between
            // 2 and the placement count. So some prefix of length two or more covers every usable
            // cell.
            if (placements.size() < 2 || coverageWitnessFloor < 2
                    || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException(
                        "v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    /** One-shot permit: granted once, only for a full set of fifteen locations without coverage. */
    static final class V8CoverageRepairPermit {
        private boolean available = true;

        /**
         * Returns true at most once per permit. A call that fails the count or floor test leaves
         * the permit available.
         */
        boolean tryAcquire(int locationCount, int coverageWitnessFloor) {
            if (!available || locationCount != 15 || coverageWitnessFloor != -1) {
                return false;
            }
            available = false;
            return true;
        }
    }

    /**
     * A template placed at an anchor point. Its envelope is derived on demand with
     * envelope().at(x, z).
     */
    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {}

    /**
     * Fills depths 2 to 14 to cover the usable cells. A beam search through the mask index is
     * tried first; otherwise a greedy pass aims at uncovered cells. Returns null when some depth
     * has no admissible child or coverage cannot be reached.
     */
    private static V8BroadPrefixAttempt v8CoverageSetAcceleratorAttempt(long seed,
            DynamicRegionalPlanner.ZoneGrid zones, List<DynamicRegionalPlanner.UsableCell> usableCells,
            RegionalGridRoutePlanner.RoutingGridView routingData,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variantsByTemplate,
            List<? extends List<MinimumPrefixCandidate>> workingCandidatesByDepth,
            MinimumPrefixCandidate broadSeed, V8PrimaryOutpostCandidate primaryOutpost,
            V8CoverageGapIndex overlapIndex, V8CoverageDistanceIndex coverageIndex,
            Optional<V8CoverageMaskIndex> coverageMaskIndex) {
        List<BroadPlacement> placements = new ArrayList<>(15);
        placements.add(new BroadPlacement(broadSeed.template(), broadSeed.anchor()));
        placements.add(new BroadPlacement(primaryOutpost.template(), primaryOutpost.entry().anchor()));
        long[] minimumCoverage = new long[usableCells.size()];
        // Long.MAX_VALUE marks a cell that no placement has reached yet. Each update lowers the
        // stored squared distances.
        Arrays.fill(minimumCoverage, Long.MAX_VALUE);
        Optional<RegionalSettlementPlan.Point> clearanceWitness = Optional.empty();
        for (BroadPlacement placement : placements) {
            // The coverage array accumulates across calls, so only the witness from the last call
            // is kept.
            clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage,
                    placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
        }
        BitSet uncovered = v8UncoveredCoverageCells(minimumCoverage);
        long maximumDistance = 1500L;
        // 1500 * 1500 = 2,250,000. multiplyExact throws instead of wrapping if this ever
        // overflows.
        long maximumSquared = Math.multiplyExact(maximumDistance, maximumDistance);
        BitSet reachable = new BitSet(usableCells.size());
        for (int cell = 0; cell < minimumCoverage.length; cell++) {
            // Only cells already within that squared distance of the owner or outpost are handed
            // to the beam as reachable.
            if (minimumCoverage[cell] <= maximumSquared) {
                reachable.set(cell);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates
                = C3PrimaryTraderGatewayPlanner.rankedCandidates(seed,
                primaryOutpost.entry().proposal().proposal());
        // Exactly one gateway candidate is required. Its road envelope excludes children at every
        // depth.
        if (roadCandidates.size() != 1) {
            throw new IllegalStateException("v8 coverage-set accelerator lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate road = roadCandidates.getFirst();
        // The Optional itself must not be null; an empty one skips the beam and goes straight to
        // the greedy pass.
        Objects.requireNonNull(coverageMaskIndex, "v8 coverage-set mask authority");
        if (coverageMaskIndex.isPresent()) {
            Optional<List<Integer>> beamChoices = v8CoverageBeamCandidateIndexes(
                    coverageMaskIndex.orElseThrow(), reachable, 32,
                    (depth, choices) -> {
                        // The callback receives one chosen index for each of depths 2 to depth-1.
                        // choices[i] indexes workingCandidatesByDepth.get(i), so the array length
                        // must be exactly depth - 2.
                        if (choices.length != depth - 2) {
                            throw new IllegalStateException("v8 coverage-beam prefix depth drifted");
                        }
                        List<BroadPlacement> prefix = new ArrayList<>();
                        prefix.add(new BroadPlacement(broadSeed.template(), broadSeed.anchor()));
                        prefix.add(new BroadPlacement(primaryOutpost.template(),
                                primaryOutpost.entry().anchor()));
                        for (int index = 0; index < choices.length; index++) {
                            MinimumPrefixCandidate expectedParent
                                    = workingCandidatesByDepth.get(index).get(choices[index]);
                            prefix.add(new BroadPlacement(expectedParent.template(),
                                    expectedParent.anchor()));
                        }
                        List<LocalPlaceEnvelope.PlacedEnvelope> parentEnvelopes = prefix.stream()
                                .map(placement -> placement.template().envelope()
                                        .at(placement.anchor().x(), placement.anchor().z()))
                                .toList();
                        List<MinimumPrefixCandidate> childCandidates
                                = workingCandidatesByDepth.get(depth - 2);
                        BitSet parentBlocked = overlapIndex.blockedCandidateIndexes(depth - 2,
                                parentEnvelopes, -1, -1);
                        List<Integer> accepted = new ArrayList<>();
                        for (int index = 0; index < childCandidates.size(); index++) {
                            MinimumPrefixCandidate child = childCandidates.get(index);
                            if (!parentBlocked.get(index)
                                    && !road.gatewayRoadEnvelope().overlaps(child.placedEnvelope())) {
                                accepted.add(index);
                            }
                        }
                        return List.copyOf(accepted);
                    });
            if (beamChoices.isPresent()) {
                List<BroadPlacement> completeChoice = new ArrayList<>(placements);
                List<Integer> chosenIndexes = beamChoices.orElseThrow();
                // The beam must return one index per depth list. With thirteen lists this gives
                // fifteen placements.
                if (chosenIndexes.size() != workingCandidatesByDepth.size()) {
                    throw new IllegalStateException("v8 coverage-beam result depth drifted");
                }
                for (int zeroIndex = 0; zeroIndex < chosenIndexes.size(); zeroIndex++) {
                    MinimumPrefixCandidate chosen = workingCandidatesByDepth.get(zeroIndex)
                            .get(chosenIndexes.get(zeroIndex));
                    completeChoice.add(new BroadPlacement(chosen.template(), chosen.anchor()));
                }
                int witness = coverageIndex.coverageWitnessFloor(completeChoice.stream()
                        .map(placement -> placement.template().envelope()
                                .at(placement.anchor().x(), placement.anchor().z()))
                        .toList(), 2);
                // A beam result must also pass the exact coverage check. Failure throws rather
                // than falling back to the greedy pass.
                if (witness < 0) {
                    throw new IllegalStateException(
                            "v8 coverage-beam mask acceptance lost exact coverage");
                }
                return new V8BroadPrefixAttempt(completeChoice, primaryOutpost, witness);
            }
        }
        // Greedy fallback: each depth adds one child, thirteen in all.
        for (int depth = 2; depth < 15; depth++) {
            List<MinimumPrefixCandidate> candidates = workingCandidatesByDepth.get(depth - 2);
            BitSet blocked = overlapIndex.blockedCandidateIndexes(depth - 2,
                    placements.stream()
                            .map(placement -> placement.template().envelope()
                                    .at(placement.anchor().x(), placement.anchor().z())).toList(),
                    -1, -1);
            BitSet admissible = new BitSet(candidates.size());
            List<LocalPlaceEnvelope.PlacedEnvelope> childEnvelopes
                    = new ArrayList<>(candidates.size());
            List<RegionalSettlementPlan.Point> childAnchors = new ArrayList<>(candidates.size());
            int[] childVariants = new int[candidates.size()];
            List<Integer> candidateIndexes = new ArrayList<>();
            for (int index = 0; index < candidates.size(); index++) {
                MinimumPrefixCandidate child = candidates.get(index);
                childEnvelopes.add(child.placedEnvelope());
                childAnchors.add(child.anchor());
                childVariants[index] = child.variantOrdinal();
                if (!blocked.get(index)
                        && !road.gatewayRoadEnvelope().overlaps(child.placedEnvelope())) {
                    admissible.set(index);
                    candidateIndexes.add(index);
                }
            }
            if (candidateIndexes.isEmpty()) {
                return null;
            }
            int chosenIndex;
            // Once every cell is covered, the general ranking decides. Until then, the choice
            // targets the uncovered cells.
            if (uncovered.isEmpty()) {
                // Current placements are rewrapped as candidates so the ranker sees the fixed
                // prefix.
                List<MinimumPrefixCandidate> fixedPrefix = placements.stream()
                        .map(placement -> new MinimumPrefixCandidate(placement.template(),
                                placement.anchor(),
                                authoredVariantIndex(variantsByTemplate.get(
                                        placement.template().identity().ordinal()), placement.template()),
                                placement.template().envelope().at(
                                        placement.anchor().x(), placement.anchor().z()), 0))
                        .toList();
                // All candidates are ranked, including blocked ones. The first admissible one in
                // rank order is taken.
                List<Integer> coverageRanked = rankMinimumPrefixCandidates(depth, candidates,
                        IntStream.range(0, candidates.size()).boxed().toList(),
                        fixedPrefix, zones, usableCells, routingData);
                chosenIndex = -1;
                for (int ranked : coverageRanked) {
                    if (admissible.get(ranked)) {
                        chosenIndex = ranked;
                        break;
                    }
                }
                if (chosenIndex < 0) {
                    return null;
                }
            } else {
                // If cells are still uncovered, the last update is expected to have left a
                // witness; orElseThrow depends on that.
                chosenIndex = v8CoverageSetCandidateIndex(usableCells, uncovered,
                        clearanceWitness.orElseThrow(), childEnvelopes, childVariants, childAnchors,
                        candidateIndexes);
                if (chosenIndex < 0) {
                    return null;
                }
            }
            MinimumPrefixCandidate chosen = candidates.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            clearanceWitness = coverageIndex.updateAndFindWitness(
                    minimumCoverage, chosen.placedEnvelope());
            // Recomputed after every placement so the next depth targets what is still uncovered.
            uncovered = v8UncoveredCoverageCells(minimumCoverage);
        }
        int witness = coverageIndex.coverageWitnessFloor(placements.stream()
                .map(placement -> placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()))
                .toList(), 2);
        if (witness < 0) {
            // Stays Long.MAX_VALUE if any cell was never reached.
            long maximumRawDistance = 0L;
            for (long distance : minimumCoverage) {
                maximumRawDistance = Math.max(maximumRawDistance, distance);
            }
            if (v8CoverageRepairStartEligible(true, maximumRawDistance)) {
                witness = v8RepairBroadPrefixCoverage(usableCells, workingCandidatesByDepth,
                        overlapIndex, coverageIndex, roadCandidates, placements);
            }
            if (witness < 0) {
                // The count is the greedy pass's last uncovered set, taken before any repair.
                System.err.println("DTC_V8_COVERAGE_SET unserved=" + uncovered.cardinality()
                        + ";maximum_squared=" + maximumRawDistance);
                return null;
            }
            return new V8BroadPrefixAttempt(placements, primaryOutpost, witness);
        }
        return new V8BroadPrefixAttempt(placements, primaryOutpost, witness);
    }

    /**
     * Validates a finished result. It needs fifteen placements, a 96-block gap between every pair
     * except owner and outpost, no child on the gateway road, and a floor from 2 to 15. Throws on
     * any breach, otherwise returns the floor.
     */
    private static int requireV8ExactCoverageAttempt(List<BroadPlacement> placements,
            V8CoverageDistanceIndex coverageIndex, C3PrimaryTraderGatewayPlanner.GatewayCandidate road) {
        if (placements.size() != 15) {
            throw new IllegalStateException("v8 exact-coverage result lost the fixed fifteen locations");
        }
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes = placements.stream()
                .map(placement -> placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()))
                .toList();
        for (int first = 0; first < envelopes.size(); first++) {
            for (int second = first + 1; second < envelopes.size(); second++) {
                // The owner and its primary outpost (indexes 0 and 1) are exempt from the gap rule.
                if ((first != 0 || second != 1)
                        && !envelopes.get(first).hasMinimumGap(envelopes.get(second), 96)) {
                    throw new IllegalStateException("v8 exact-coverage result lost the 96-block gap");
                }
            }
        }
        // Starts at 2, so the owner and outpost are not tested against the road.
        for (int index = 2; index < envelopes.size(); index++) {
            if (road.gatewayRoadEnvelope().overlaps(envelopes.get(index))) {
                throw new IllegalStateException("v8 exact-coverage result overlaps the primary gateway road");
            }
        }
        int witness = coverageIndex.coverageWitnessFloor(envelopes, 2);
        if (witness >= 2 && witness <= placements.size()) {
            return witness;
        }
        throw new IllegalStateException("v8 exact-coverage result lost terminal coverage");
    }

    /**
     * With exactCoverage, tracks per-cell minimum distances and steers each depth toward the
     * uncovered witness. Otherwise it ranks through an incremental distance workspace. Returns
     * null when no coverage floor results.
     */
    private static V8BroadPrefixAttempt v8ExtendBroadPrefix(long seed,
            DynamicRegionalPlanner.ZoneGrid zones, List<DynamicRegionalPlanner.UsableCell> usableCells,
            Set<RegionalSettlementPlan.Point> reservedCells,
            RegionalGridRoutePlanner.RoutingGridView routingData,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variantsByTemplate,
            List<? extends List<CoarseStencil>> stencilsByDepth,
            List<? extends List<MinimumPrefixCandidate>> workingCandidatesByDepth,
            MinimumPrefixCandidate broadSeed, V8PrimaryOutpostCandidate primaryOutpost,
            V8CoverageGapIndex overlapIndex, V8CoverageDistanceIndex coverageIndex,
            V8BroadRoutingAdjacency routingAdjacency, V8CoverageRepairPermit repairPermit,
            boolean exactCoverage) {
        List<BroadPlacement> placements = new ArrayList<>(15);
        placements.add(new BroadPlacement(broadSeed.template(), broadSeed.anchor()));
        placements.add(new BroadPlacement(primaryOutpost.template(), primaryOutpost.entry().anchor()));
        long[] minimumCoverage = null;
        BroadDistanceWorkspace workspace = null;
        // Prefix size at which every usable cell was first covered, or -1 while cells remain uncovered.
        int firstCoveredSize = -1;
        Optional<RegionalSettlementPlan.Point> clearanceWitness = Optional.empty();
        if (exactCoverage) {
            minimumCoverage = new long[usableCells.size()];
            Arrays.fill(minimumCoverage, Long.MAX_VALUE);
            for (BroadPlacement placement : placements) {
                clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage,
                        placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
            }
            // The owner and outpost may already cover every cell; in that case the floor is 2.
            if (clearanceWitness.isEmpty()) {
                firstCoveredSize = placements.size();
            }
        } else {
            workspace = BroadDistanceWorkspace.incremental(usableCells, 15);
            for (BroadPlacement placement : placements) {
                workspace.appendPlacedEnvelope(placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()), coverageIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> roadCandidates
                = C3PrimaryTraderGatewayPlanner.rankedCandidates(seed,
                primaryOutpost.entry().proposal().proposal());
        if (roadCandidates.size() != 1) {
            throw new IllegalStateException("v8 primary outpost broad prefix lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate road = roadCandidates.getFirst();
        for (int depth = 2; depth < 15; depth++) {
            List<MinimumPrefixCandidate> candidates = workingCandidatesByDepth.get(depth - 2);
            // The road mask depends only on the depth, not on the prefix.
            BitSet roadBlocked = overlapIndex.overlappingCandidateIndexes(depth - 2,
                    road.gatewayRoadEnvelope());
            List<LocalPlaceEnvelope.PlacedEnvelope> prefixEnvelopes = placements.stream()
                    .map(placement -> placement.template().envelope()
                            .at(placement.anchor().x(), placement.anchor().z()))
                    .toList();
            // Outside exact mode no witness is used, so ranking always goes through the workspace.
            Optional<RegionalSettlementPlan.Point> activeWitness
                    = exactCoverage ? clearanceWitness : Optional.empty();
            int bestIndex = -1;
            long bestDistance = Long.MAX_VALUE;
            if (activeWitness.isPresent()) {
                // A candidate that covers the uncovered witness exactly is taken without ranking.
                BitSet zeroDistance = overlapIndex.zeroDistanceCandidateIndexes(depth - 2,
                        activeWitness.orElseThrow());
                int zeroIndex = -1;
                for (int index = zeroDistance.nextSetBit(0); index >= 0;
                        index = zeroDistance.nextSetBit(index + 1)) {
                    if (v8PrefixGapClear(candidates.get(index).placedEnvelope(), prefixEnvelopes)
                            && !roadBlocked.get(index)) {
                        zeroIndex = index;
                        break;
                    }
                }
                if (zeroIndex >= 0) {
                    MinimumPrefixCandidate chosen = candidates.get(zeroIndex);
                    placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
                    clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage,
                            chosen.placedEnvelope());
                    if (firstCoveredSize < 0 && clearanceWitness.isEmpty()) {
                        firstCoveredSize = placements.size();
                    }
                    // This shortcut relies on v8PrefixGapClear and the road mask. The blocked-set
                    // and distance ranking below are not consulted.
                    continue;
                }
            }
            BitSet blocked = overlapIndex.blockedCandidateIndexes(depth - 2, prefixEnvelopes, -1, -1);
            BitSet admissible = new BitSet(candidates.size());
            admissible.set(0, candidates.size());
            admissible.andNot(blocked);
            admissible.andNot(roadBlocked);
            // An empty admissible set ends the loop early, leaving fewer than fifteen placements.
            // An exact-mode floor recorded earlier still stands.
            if (admissible.isEmpty()) {
                break;
            }
            if (activeWitness.isPresent()) {
                V8CoverageCandidateDistances witnessDistances = overlapIndex.candidateDistances(depth - 2,
                        activeWitness.orElseThrow());
                for (int index = admissible.nextSetBit(0); index >= 0;
                        index = admissible.nextSetBit(index + 1)) {
                    MinimumPrefixCandidate child = candidates.get(index);
                    long distance = witnessDistances.distanceAt(index);
                    // Ties on distance go to betterV8CoverageCandidate. The first admissible
                    // zero-distance candidate ends the scan, so later zero ties are never
                    // compared.
                    if (bestIndex < 0 || distance < bestDistance || distance == bestDistance
                            && betterV8CoverageCandidate(child, index, candidates.get(bestIndex), bestIndex)) {
                        bestIndex = index;
                        bestDistance = distance;
                    }
                    if (distance == 0L) {
                        break;
                    }
                }
            }
            int chosenIndex;
            if (activeWitness.isPresent()) {
                chosenIndex = bestIndex;
            } else {
                // The workspace is built lazily once no witness is active, replaying every
                // placement chosen so far.
                if (workspace == null) {
                    workspace = BroadDistanceWorkspace.incremental(usableCells, 15);
                    for (BroadPlacement placement : placements) {
                        workspace.appendPlacedEnvelope(placement.template().envelope()
                                .at(placement.anchor().x(), placement.anchor().z()), coverageIndex);
                    }
                }
                chosenIndex = firstRankedMinimumPrefixCandidate(depth, candidates, admissible,
                        Objects.requireNonNull(workspace, "v8 canonical broad-distance workspace"), zones,
                        routingData, routingAdjacency);
            }
            // A non-empty admissible set must yield a choice; -1 here is treated as an internal
            // error.
            if (chosenIndex < 0) {
                throw new IllegalStateException("v8 broad prefix lost an admissible ranked candidate");
            }
            MinimumPrefixCandidate chosen = candidates.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            if (exactCoverage) {
                clearanceWitness = coverageIndex.updateAndFindWitness(minimumCoverage, chosen.placedEnvelope());
                if (firstCoveredSize < 0 && clearanceWitness.isEmpty()) {
                    firstCoveredSize = placements.size();
                }
            }
            if (workspace != null) {
                workspace.appendPlacedEnvelope(chosen.placedEnvelope(), coverageIndex);
            }
        }
        // In exact mode the floor is the prefix size at which coverage first became complete, not
        // a recount. It stays -1 if that never happened.
        int witness = exactCoverage ? firstCoveredSize
                : coverageIndex.coverageWitnessFloor(placements.stream()
                        .map(placement -> placement.template().envelope()
                                .at(placement.anchor().x(), placement.anchor().z()))
                        .toList(), 2);
        // In exact mode this is Long.MAX_VALUE if a cell stays unreached; outside exact mode it
        // stays 0.
        long maximumRawDistance = 0L;
        if (exactCoverage) {
            for (long distance : minimumCoverage) {
                maximumRawDistance = Math.max(maximumRawDistance, distance);
            }
        }
        // Consumes the one-shot repair permit; the repair branch below stays disabled.
        boolean repairPermitted = v8CoverageRepairStartEligible(exactCoverage, maximumRawDistance)
                && repairPermit.tryAcquire(placements.size(), witness);
        if (witness == -1 && false && repairPermitted && placements.size() == 15) {
            witness = v8RepairBroadPrefixCoverage(usableCells, workingCandidatesByDepth, overlapIndex,
                    coverageIndex, roadCandidates, placements);
        }
        // A negative floor means the attempt failed and is reported as null.
        return witness < 0 ? null : new V8BroadPrefixAttempt(placements, primaryOutpost, witness);
    }
}
