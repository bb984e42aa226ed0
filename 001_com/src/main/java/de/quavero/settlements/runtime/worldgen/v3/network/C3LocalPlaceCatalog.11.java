package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import it.unimi.dsi.fastutil.ints.IntArrays;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // Child indexes are limited to the 256 fine points that lazyChildIndex scans.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    /** Unwinds ordinary preparation once it has found that lazy preparation is required. */
    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired required) {
            // Suppression and stack-trace capture are turned off because this exception only
            // carries a result out of ordinary preparation, so throwing it never pays for a stack
            // walk.
            super(null, null, false, false);
            preparation = Objects.requireNonNull(required, "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
    }

    /**
     * Returns the admissible candidate whose placed envelope is squared-nearest to the witness. It
     * is never -1, because the list is non-empty and any index that is not taken throws. A
     * repeated or out-of-range index throws.
     */
    private static int v8CoverageCandidateIndex(RegionalSettlementPlan.Point witness,
            List<MinimumPrefixCandidate> candidates, List<Integer> admissible) {
        Objects.requireNonNull(witness, "C3 v8 coverage-selector witness");
        Objects.requireNonNull(candidates, "C3 v8 coverage-selector candidates");
        Objects.requireNonNull(admissible, "C3 v8 coverage-selector admissible candidates");
        if (admissible.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector requires an admissible candidate");
        }
        int bestIndex = -1;
        long bestDistance = Long.MAX_VALUE;
        BitSet seen = new BitSet(candidates.size());
        for (Integer admissibleIndex : admissible) {
            int index = Objects.requireNonNull(admissibleIndex, "C3 v8 coverage-selector candidate index")
                    .intValue();
            if (index >= 0 && index < candidates.size() && !seen.get(index)) {
                seen.set(index);
                MinimumPrefixCandidate candidate = candidates.get(index);
                long distance = candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z());
                // A candidate replaces the current best only when it is strictly nearer, or
                // equally near and ahead on the tie-break.
                if (bestIndex >= 0 && distance >= bestDistance
                        && (distance != bestDistance
                        || !betterV8CoverageCandidate(candidate, index, candidates.get(bestIndex), bestIndex))) {
                    continue;
                }
                bestIndex = index;
                bestDistance = distance;
                continue;
            }
            throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
        }
        return bestIndex;
    }

    /** Tie-break by variant ordinal, then anchor x, anchor z and finally candidate index. */
    private static boolean betterV8CoverageCandidate(MinimumPrefixCandidate candidate, int index,
            MinimumPrefixCandidate other, int otherIndex) {
        int variantCompare = Integer.compare(candidate.variantOrdinal(), other.variantOrdinal());
        if (variantCompare != 0) {
            return variantCompare < 0;
        }
        int xCompare = Integer.compare(candidate.anchor().x(), other.anchor().x());
        if (xCompare != 0) {
            return xCompare < 0;
        }
        int zCompare = Integer.compare(candidate.anchor().z(), other.anchor().z());
        return zCompare != 0 ? zCompare < 0 : index < otherIndex;
    }

    /**
     * Picks the admissible candidate nearest the uncovered witness whose envelope, together with
     * the prefix minus ordinal, keeps every cell within the coverage limit. No witness, no
     * admissible entries or no qualifying candidate gives -1. A bad domain, duplicate,
     * out-of-range or negative-variant index throws.
     */
    static int v8CoverageRepairCandidateIndex(List<DynamicRegionalPlanner.UsableCell> cells,
            List<LocalPlaceEnvelope.PlacedEnvelope> prefix, int ordinal,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidates, int[] variants,
            List<RegionalSettlementPlan.Point> anchors, List<Integer> admissible) {
        // Inputs are copied up front, so later changes by the caller cannot affect the scan.
        // List.copyOf also rejects null elements.
        List<DynamicRegionalPlanner.UsableCell> cellList =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-repair cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> prefixList =
                List.copyOf(Objects.requireNonNull(prefix, "C3 v8 coverage-repair prefix"));
        List<LocalPlaceEnvelope.PlacedEnvelope> candidateList =
                List.copyOf(Objects.requireNonNull(candidates, "C3 v8 coverage-repair candidates"));
        int[] variantOrdinals = Objects.requireNonNull(variants, "C3 v8 coverage-repair variants").clone();
        List<RegionalSettlementPlan.Point> anchorList =
                List.copyOf(Objects.requireNonNull(anchors, "C3 v8 coverage-repair anchors"));
        List<Integer> admissibleList =
                List.copyOf(Objects.requireNonNull(admissible, "C3 v8 coverage-repair admissible candidates"));
        if (ordinal >= 0 && ordinal < prefixList.size() && candidateList.size() == variantOrdinals.length
                && candidateList.size() == anchorList.size()) {
            Optional<RegionalSettlementPlan.Point> witnessOptional = v8FarthestUncoveredWitness(cellList, prefixList);
            if (!witnessOptional.isEmpty() && !admissibleList.isEmpty()) {
                RegionalSettlementPlan.Point witness = witnessOptional.orElseThrow();
                // Every cell must stay within 1500 blocks of a placed envelope.
                long coverageLimit = 2250000L;
                // Nearest distance per cell to the prefix without the replaced ordinal.
                long[] residualDistances = new long[cellList.size()];
                // If ordinal is the only prefix entry, every residual stays Long.MAX_VALUE and the
                // candidate alone has to cover every cell. The limit 2250000 is 1500 * 1500, since
                // all distances here are squared.
                for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
                    RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                    long nearest = Long.MAX_VALUE;
                    for (int prefixIndex = 0; prefixIndex < prefixList.size(); prefixIndex++) {
                        if (prefixIndex != ordinal) {
                            nearest = Math.min(nearest,
                                    prefixList.get(prefixIndex).squaredDistanceTo(cellPoint.x(), cellPoint.z()));
                        }
                    }
                    residualDistances[cellIndex] = nearest;
                }
                int bestIndex = -1;
                long bestDistance = Long.MAX_VALUE;
                BitSet seen = new BitSet(candidateList.size());
                for (Integer admissibleIndex : admissibleList) {
                    int index = Objects.requireNonNull(admissibleIndex, "C3 v8 coverage-repair candidate index")
                            .intValue();
                    if (index >= 0 && index < candidateList.size() && !seen.get(index)
                            && variantOrdinals[index] >= 0) {
                        seen.set(index);
                        LocalPlaceEnvelope.PlacedEnvelope envelope = candidateList.get(index);
                        long distance = envelope.squaredDistanceTo(witness.x(), witness.z());
                        if (distance > coverageLimit) {
                            continue;
                        }
                        boolean coversAll = true;
                        for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
                            RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                            // A cell counts as covered if either the remaining prefix or the new
                            // envelope reaches it.
                            if (Math.min(residualDistances[cellIndex],
                                    envelope.squaredDistanceTo(cellPoint.x(), cellPoint.z())) > coverageLimit) {
                                coversAll = false;
                                break;
                            }
                        }
                        if (!coversAll || bestIndex >= 0 && distance >= bestDistance
                                && (distance != bestDistance
                                || !betterV8CoverageCandidate(index, bestIndex, variantOrdinals, anchorList))) {
                            continue;
                        }
                        bestIndex = index;
                        bestDistance = distance;
                        continue;
                    }
                    throw new IllegalArgumentException("invalid C3 v8 coverage-repair candidate index");
                }
                return bestIndex;
            }
            return -1;
        }
        throw new IllegalArgumentException("invalid C3 v8 coverage-repair domain");
    }

    record V8CoverageImprovement(int candidateIndex, long maximumSquaredDistance) {
        V8CoverageImprovement {
            // Both fields are non-negative, so an index of -1 can never be wrapped as an
            // improvement.
            if (candidateIndex < 0 || maximumSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage improvement");
            }
        }
    }

    /**
     * Returns the admissible candidate that strictly lowers the worst nearest-envelope distance
     * over all cells once it replaces the prefix entry at ordinal. No cells or no admissible
     * candidates give empty. A bad domain, duplicate, out-of-range or negative-variant index
     * throws.
     */
    static Optional<V8CoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> cells, List<LocalPlaceEnvelope.PlacedEnvelope> prefix,
            int ordinal, List<LocalPlaceEnvelope.PlacedEnvelope> candidates, int[] variants,
            List<RegionalSettlementPlan.Point> anchors, List<Integer> admissible) {
        List<DynamicRegionalPlanner.UsableCell> cellList =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-improvement cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> prefixList =
                List.copyOf(Objects.requireNonNull(prefix, "C3 v8 coverage-improvement prefix"));
        List<LocalPlaceEnvelope.PlacedEnvelope> candidateList =
                List.copyOf(Objects.requireNonNull(candidates, "C3 v8 coverage-improvement candidates"));
        int[] variantOrdinals = Objects.requireNonNull(variants, "C3 v8 coverage-improvement variants").clone();
        List<RegionalSettlementPlan.Point> anchorList =
                List.copyOf(Objects.requireNonNull(anchors, "C3 v8 coverage-improvement anchors"));
        List<Integer> admissibleList = List.copyOf(
                Objects.requireNonNull(admissible, "C3 v8 coverage-improvement admissible candidates"));
        if (ordinal >= 0 && ordinal < prefixList.size() && candidateList.size() == variantOrdinals.length
                && candidateList.size() == anchorList.size()) {
            // Nearest distance per cell to the prefix without the replaced ordinal.
            long[] residualDistances = new long[cellList.size()];
            long maximumDistance = 0L;
            RegionalSettlementPlan.Point witness = null;
            for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
                RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                long nearest = Long.MAX_VALUE;
                long nearestWithoutOrdinal = Long.MAX_VALUE;
                for (int prefixIndex = 0; prefixIndex < prefixList.size(); prefixIndex++) {
                    long distance = prefixList.get(prefixIndex).squaredDistanceTo(cellPoint.x(), cellPoint.z());
                    nearest = Math.min(nearest, distance);
                    if (prefixIndex != ordinal) {
                        nearestWithoutOrdinal = Math.min(nearestWithoutOrdinal, distance);
                    }
                }
                residualDistances[cellIndex] = nearestWithoutOrdinal;
                if (witness == null || nearest > maximumDistance
                        || nearest == maximumDistance && pointBefore(cellPoint, witness)) {
                    maximumDistance = nearest;
                    witness = cellPoint;
                }
            }
            if (witness != null && !admissibleList.isEmpty()) {
                // Cells ordered by descending residual distance so the scan can stop early.
                int[] cellOrder = new int[cellList.size()];
                for (int cellIndex = 0; cellIndex < cellOrder.length; cellIndex++) {
                    cellOrder[cellIndex] = cellIndex;
                }
                // IntArrays.quickSort is not stable, so the cell index tie-break keeps the order,
                // and with it the early exits, deterministic.
                IntArrays.quickSort(cellOrder, (left, right) -> {
                    int compare = Long.compare(residualDistances[right], residualDistances[left]);
                    return compare != 0 ? compare : Integer.compare(left, right);
                });
                int bestIndex = -1;
                long bestMaximum = maximumDistance;
                long bestWitnessDistance = Long.MAX_VALUE;
                int plateauCount = 0;
                BitSet seen = new BitSet(candidateList.size());
                for (Integer admissibleIndex : admissibleList) {
                    int index = Objects.requireNonNull(admissibleIndex, "C3 v8 coverage-improvement candidate index")
                            .intValue();
                    if (index >= 0 && index < candidateList.size() && !seen.get(index)
                            && variantOrdinals[index] >= 0) {
                        seen.set(index);
                        LocalPlaceEnvelope.PlacedEnvelope envelope = candidateList.get(index);
                        long witnessDistance = envelope.squaredDistanceTo(witness.x(), witness.z());
                        // The witness cell's distance without ordinal is never below
                        // maximumDistance, so a candidate can only lower the maximum by coming
                        // strictly closer to the witness. This filter is exact, not a heuristic.
                        if (witnessDistance >= maximumDistance) {
                            continue;
                        }
                        long candidateMaximum = 0L;
                        for (int cellIndex : cellOrder) {
                            // Cells come in descending residual order, and each later cell
                            // contributes at most its residual, so none can raise
                            // candidateMaximum.
                            if (residualDistances[cellIndex] <= candidateMaximum) {
                                break;
                            }
                            RegionalSettlementPlan.Point cellPoint = cellList.get(cellIndex).point();
                            candidateMaximum = Math.max(candidateMaximum, Math.min(residualDistances[cellIndex],
                                    envelope.squaredDistanceTo(cellPoint.x(), cellPoint.z())));
                            // Past bestMaximum the value is only a lower bound, but the candidate
                            // loses anyway, so the partial value is never stored.
                            if (candidateMaximum > bestMaximum) {
                                break;
                            }
                        }
                        if (candidateMaximum == maximumDistance) {
                            plateauCount++;
                        }
                        // The candidate must strictly lower the original maximum. After that, a
                        // lower maximum wins, then a smaller witness distance, then the shared
                        // tie-break.
                        if (candidateMaximum >= maximumDistance || bestIndex >= 0 && candidateMaximum >= bestMaximum
                                && (candidateMaximum != bestMaximum || witnessDistance >= bestWitnessDistance
                                && (witnessDistance != bestWitnessDistance
                                || !betterV8CoverageCandidate(index, bestIndex, variantOrdinals, anchorList)))) {
                            continue;
                        }
                        bestIndex = index;
                        bestMaximum = candidateMaximum;
                        bestWitnessDistance = witnessDistance;
                        continue;
                    }
                    throw new IllegalArgumentException("invalid C3 v8 coverage-improvement candidate index");
                }
                // The count is only read when nothing improved. Then bestMaximum stayed at
                // maximumDistance, so the early break only cut off values strictly above it, and
                // the equal-maximum count is exact.
                if (bestIndex < 0 && plateauCount > 0) {
                    System.err.println("DTC_V8_COVERAGE_PLATEAU ordinal=" + ordinal + ";maximum_squared="
                            + maximumDistance + ";equal_candidates=" + plateauCount);
                }
                return bestIndex < 0 ? Optional.empty()
                        : Optional.of(new V8CoverageImprovement(bestIndex, bestMaximum));
            }
            return Optional.empty();
        }
        throw new IllegalArgumentException("invalid C3 v8 coverage-improvement domain");
    }

    /** Tie-break by variant ordinal, then anchor x, anchor z and finally candidate index. */
    private static boolean betterV8CoverageCandidate(int index, int otherIndex, int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> anchors) {
        int variantCompare = Integer.compare(variantOrdinals[index], variantOrdinals[otherIndex]);
        if (variantCompare != 0) {
            return variantCompare < 0;
        }
        RegionalSettlementPlan.Point anchor = anchors.get(index);
        RegionalSettlementPlan.Point otherAnchor = anchors.get(otherIndex);
        if (anchor.x() != otherAnchor.x()) {
            return anchor.x() < otherAnchor.x();
        }
        if (anchor.z() != otherAnchor.z()) {
            return anchor.z() < otherAnchor.z();
        }
        return index < otherIndex;
    }

    /**
     * Each anchor is owned by the lowest-indexed cell among whose 256 fine points it appears. That
     * costs up to cells * 256 probes per anchor, and an anchor found in no cell throws.
     */
    private static int[] primaryOwnerIndexes(List<DynamicRegionalPlanner.UsableCell> cells,
            List<RegionalSettlementPlan.Point> anchors) {
        int[] owners = new int[anchors.size()];
        for (int anchorIndex = 0; anchorIndex < anchors.size(); anchorIndex++) {
            RegionalSettlementPlan.Point anchor = anchors.get(anchorIndex);
            int owner = -1;
            for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
                if (lazyChildIndex(cells, cellIndex, anchor) >= 0) {
                    owner = cellIndex;
                    break;
                }
            }
            if (owner < 0) {
                throw new IllegalArgumentException("C3 primary coarse owner escaped its full owner domain");
            }
            owners[anchorIndex] = owner;
        }
        return owners;
    }

    /**
     * Builds one candidate id per broad placement. Entry 0 is the capital and entry 1 the primary
     * outpost; at least two placements are required. The outpost takes the capital's owner and its
     * own child index, so ownerIndexes[1] is never read.
     */
    private static int[] primaryCandidateIds(List<DynamicRegionalPlanner.UsableCell> cells,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> palettes,
            List<BroadPlacement> placements, int[] ownerIndexes, V8PrimaryOutpostCandidate outpost) {
        if (placements.size() == ownerIndexes.length && placements.size() >= 2) {
            int[] candidateIds = new int[placements.size()];
            for (int index = 0; index < placements.size(); index++) {
                BroadPlacement placement = placements.get(index);
                int authoredVariantIndex = authoredVariantIndex(palettes.get(index), placement.template());
                int owner;
                int childIndex;
                // The primary outpost sits in the capital's owner and keeps its own child identity.
                if (index == 1) {
                    // The outpost must match the recorded candidate exactly in variant, template
                    // and anchor. Otherwise its id would point at a different lazy candidate.
                    if (authoredVariantIndex != outpost.variantOrdinal()
                            || !placement.template().equals(outpost.template())
                            || !placement.anchor().equals(outpost.entry().anchor())) {
                        throw new IllegalArgumentException("C3 v8 primary outpost identity drifted from its broad prefix");
                    }
                    owner = ownerIndexes[0];
                    childIndex = outpost.childIndex();
                } else {
                    owner = ownerIndexes[index];
                    childIndex = lazyChildIndex(cells, owner, placement.anchor());
                }
                if (authoredVariantIndex < 0 || childIndex < 0) {
                    throw new IllegalArgumentException("C3 v8 primary candidate escaped its lazy authority");
                }
                // The inner value is variant * cellCount + owner, e.g. variant 2, 100 cells, owner
                // 7 gives 207. The exact arithmetic throws ArithmeticException instead of wrapping
                // on overflow.
                candidateIds[index] = LazyC3CandidateSearch.candidateId(Math.addExact(
                        Math.multiplyExact(authoredVariantIndex, cells.size()), owner), childIndex);
            }
            return candidateIds;
        }
        throw new IllegalArgumentException("C3 v8 primary candidate identity differs from its prefix");
    }

    /**
     * The range 0..255 must match the childIndex bound checked in V8PrimaryOutpostCandidate. The
     * first matching child wins, and no match gives -1.
     */
    private static int lazyChildIndex(List<DynamicRegionalPlanner.UsableCell> cells, int cellIndex,
            RegionalSettlementPlan.Point point) {
        for (int childIndex = 0; childIndex < 256; childIndex++) {
            if (lazyFinePoint(cells, cellIndex, childIndex).equals(point)) {
                return childIndex;
            }
        }
        return -1;
    }

    /**
     * Any change to seed, zone, grid step, capital, cell data or order, palette order or template
     * hashes changes the digest. The leading tag and the '|' and newline layout are part of the
     * hash input, so editing them changes every fingerprint.
     */
    private static String v8CapacityInputFingerprint(long seed, DynamicRegionalPlanner.ZoneGrid grid,
            long capacityParameter, List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> palettes) {
        StringBuilder builder = new StringBuilder(16384);
        builder.append("c3-v8-cheap-capacity-v1\n").append(seed).append('|').append(grid.zone().serializedName())
                .append('|').append(grid.gridStepBlocks()).append('|').append(grid.preferredCapital().x()).append('|')
                .append(grid.preferredCapital().z()).append('|').append(capacityParameter).append('\n');
        for (DynamicRegionalPlanner.UsableCell cell : grid.cells()) {
            builder.append(cell.point().x()).append('|').append(cell.point().z()).append('|').append(cell.surfaceY())
                    .append('|').append(cell.inlandClearanceBlocks()).append('|').append(cell.suitabilityScore())
                    .append('\n');
        }
        for (int paletteIndex = 0; paletteIndex < palettes.size(); paletteIndex++) {
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template : palettes.get(paletteIndex)) {
                builder.append(paletteIndex).append('|').append(template.identity().layoutVariantOrdinal()).append('|')
                        .append(template.identity().role().serializedName()).append('|')
                        .append(template.identity().traderRole().serializedName()).append('|')
                        .append(template.evidence().templateHash()).append('|').append(template.assetCatalogHash())
                        .append('\n');
            }
        }
        return CityWorldV3Math.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The flag is set before the catch returns, so finally sees it. Ordinary success and any other
     * exception both release the workspace; only the lazy path keeps it.
     */
    static C3V7Preparation prepareV7(long seed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view, RuntimeAssetCatalog.Snapshot snapshot) {
        boolean lazyRequired = false;
        try {
            C3LocalPlaceCatalog catalog = prepareOrdinaryWithRoutingWorkspace(seed, grid, view, snapshot);
            return new C3V7Preparation.OrdinaryReady(catalog);
        } catch (LazyPreparationSignal signal) {
            lazyRequired = true;
            return signal.preparation();
        } finally {
            // The routing workspace is released unless lazy preparation was signalled.
            if (!lazyRequired && view instanceof PrimitiveRoutingComponentAuthority authority) {
                authority.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * This path never releases the routing workspace. A lazy signal is resolved here through the
     * dense reference instead of being returned.
     */
    private static C3LocalPlaceCatalog createWithRoutingWorkspace(long seed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view, RuntimeAssetCatalog.Snapshot snapshot) {
        try {
            return prepareOrdinaryWithRoutingWorkspace(seed, grid, view, snapshot);
        } catch (LazyPreparationSignal signal) {
            return resolveDenseReference(signal.preparation().preparation());
        }
    }
}
