package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Coverage helpers over usable cells, where a cell counts as covered when some envelope lies
 * within squared distance 2250000 of it.
 */
public final class C3LocalPlaceCatalog {

    /** Filters the candidates of one partition given the ordinals assigned so far. */
    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int partition, int[] ordinals);
    }

    /** Supplies the root candidate domains and the conflict sets used by the incremental exact solver. */
    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(int slot, LazyCumulativeWorkBudget budget);

        BitSet conflictsFrom(int slot, int partition, int candidate, LazyCumulativeWorkBudget budget);
    }

    /** Coverage masks of one candidate partition, one row of words per candidate. */
    private record V8CoverageMaskPartition(int candidateCount, long[] masks, int[] servedCellCounts) {
        /**
         * Only the served-count length is checked against candidateCount. The mask length is taken
         * as given.
         */
        private V8CoverageMaskPartition {
            if (candidateCount < 0) {
                throw new IllegalArgumentException("negative C3 v8 coverage-mask partition size");
            }
            Objects.requireNonNull(masks, "C3 v8 coverage-mask words");
            Objects.requireNonNull(servedCellCounts, "C3 v8 coverage-mask served-cell counts");
            if (servedCellCounts.length != candidateCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask served-count domain drifted");
            }
        }
    }

    /**
     * Returns the length of the shortest prefix, at least {@code placedCount} envelopes long,
     * after which every cell lies within the coverage radius of some envelope, or -1 if no
     * prefix does.
     */
    static int coverageWitnessFloor(
            List<DynamicRegionalPlanner.UsableCell> cells,
            List<LocalPlaceEnvelope.PlacedEnvelope> exposureOrder,
            int placedCount) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-witness cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> prefix =
                List.copyOf(Objects.requireNonNull(exposureOrder, "C3 v8 coverage-witness prefix"));
        // The prefix must reach placedCount entries, and there must be at least placedCount cells.
        if (placedCount < 1 || placedCount > prefix.size() || retained.size() < placedCount) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-witness domain");
        }
        // 2250000 is 1500 squared, the same radius that v8UncoveredCoverageCells squares
        // explicitly.
        long maximumSquaredDistance = 2250000L;
        long[] nearest = new long[retained.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        for (int index = 0; index < prefix.size(); index++) {
            LocalPlaceEnvelope.PlacedEnvelope current = prefix.get(index);
            // The cell loop runs for every prefix entry, even before the floor is reached, so
            // nearest holds the distances to all earlier envelopes. Breaking out early would leave
            // later prefixes with stale distances.
            boolean floorSatisfied = index + 1 >= placedCount;
            for (int cellIndex = 0; cellIndex < retained.size(); cellIndex++) {
                RegionalSettlementPlan.Point point = retained.get(cellIndex).point();
                nearest[cellIndex] = Math.min(nearest[cellIndex],
                        current.squaredDistanceTo(point.x(), point.z()));
                // The comparison is strict, so a squared distance of exactly 2250000 counts as
                // covered, matching the selector and the uncovered-cell set.
                if (nearest[cellIndex] > maximumSquaredDistance) {
                    floorSatisfied = false;
                }
            }
            if (floorSatisfied) {
                return index + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the cell point farthest from every placed envelope, provided it lies beyond the
     * coverage radius. Ties go to the point that {@code pointBefore} orders first.
     */
    static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                List.copyOf(Objects.requireNonNull(usableCells, "C3 v8 coverage-selector cells"));
        List<LocalPlaceEnvelope.PlacedEnvelope> placed =
                List.copyOf(Objects.requireNonNull(placedEnvelopes, "C3 v8 coverage-selector envelopes"));
        // An empty prefix is rejected. Empty cells are allowed and yield Optional.empty.
        if (placed.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector needs a non-empty prefix");
        }
        long[] nearest = new long[retained.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        Optional<RegionalSettlementPlan.Point> selected = Optional.empty();
        // Each call folds one more envelope into nearest, and only the last call's result is kept.
        // That result already reflects every envelope because the distances accumulate across
        // calls.
        for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
            selected = updateV8CoverageDistances(retained, nearest, envelope);
        }
        return selected;
    }

    /**
     * Folds one envelope into the per-cell nearest squared distances and returns the farthest
     * cell point still beyond the coverage radius.
     */
    private static Optional<RegionalSettlementPlan.Point> updateV8CoverageDistances(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            long[] nearest,
            LocalPlaceEnvelope.PlacedEnvelope envelope) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                Objects.requireNonNull(usableCells, "C3 v8 coverage-selector cells");
        long[] distances = Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        LocalPlaceEnvelope.PlacedEnvelope update = Objects.requireNonNull(
                envelope, "C3 v8 coverage-selector envelope");
        if (distances.length != retained.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long saturation = 2250000L;
        DynamicRegionalPlanner.UsableCell selected = null;
        // Starting at the saturation value means only cells strictly beyond the radius can be
        // chosen. A cell at exactly 1500 blocks counts as covered and is never returned.
        long selectedDistance = saturation;
        for (int index = 0; index < retained.size(); index++) {
            RegionalSettlementPlan.Point point =
                    Objects.requireNonNull(retained.get(index), "C3 v8 coverage-selector cell").point();
            long updated = Math.min(distances[index],
                    update.squaredDistanceTo(point.x(), point.z()));
            distances[index] = updated;
            if (updated > selectedDistance
                    || (updated == selectedDistance
                            && selected != null
                            && pointBefore(point, selected.point()))) {
                selected = retained.get(index);
                selectedDistance = updated;
            }
        }
        // The result is empty when every cell lies within the radius or there are no cells.
        return Optional.ofNullable(selected).map(DynamicRegionalPlanner.UsableCell::point);
    }

    /**
     * This picks from distances already folded in, without adding an envelope; the tie and radius
     * rules match updateV8CoverageDistances.
     */
    private static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> usableCells, long[] nearest) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                Objects.requireNonNull(usableCells, "C3 v8 coverage-selector cells");
        long[] distances = Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        if (distances.length != retained.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long saturation = 2250000L;
        DynamicRegionalPlanner.UsableCell selected = null;
        long selectedDistance = saturation;
        for (int index = 0; index < retained.size(); index++) {
            RegionalSettlementPlan.Point point =
                    Objects.requireNonNull(retained.get(index), "C3 v8 coverage-selector cell").point();
            long distance = distances[index];
            if (distance > selectedDistance
                    || (distance == selectedDistance
                            && selected != null
                            && pointBefore(point, selected.point()))) {
                selected = retained.get(index);
                selectedDistance = distance;
            }
        }
        return Optional.ofNullable(selected).map(DynamicRegionalPlanner.UsableCell::point);
    }

    /** Marks the cells whose nearest squared distance lies beyond the coverage radius. */
    private static BitSet v8UncoveredCoverageCells(long[] nearest) {
        long[] distances = Objects.requireNonNull(nearest, "C3 v8 coverage-set distances");
        long radius = 1500L;
        long maximumSquaredDistance = Math.multiplyExact(radius, radius);
        BitSet uncovered = new BitSet(distances.length);
        for (int index = 0; index < distances.length; index++) {
            if (distances[index] > maximumSquaredDistance) {
                uncovered.set(index);
            }
        }
        return uncovered;
    }

    /**
     * Builds the coverage-mask index over the given cells and candidate partitions, or returns
     * empty when the modeled payload or the number of cell-candidate checks exceeds its bound.
     */
    static Optional<V8CoverageMaskIndex> v8CoverageMaskIndex(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> candidateEnvelopes) {
        List<DynamicRegionalPlanner.UsableCell> retained =
                List.copyOf(Objects.requireNonNull(usableCells, "C3 v8 coverage-mask cells"));
        List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitions =
                List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-mask partitions"));
        // Empty cells or no partitions are rejected here rather than yielding an empty index.
        if (retained.isEmpty() || partitions.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage-mask domain is empty");
        }
        long candidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitions) {
            // The total uses addExact, so a candidate count that overflows a long throws
            // ArithmeticException instead of passing the bound check.
            candidateCount = Math.addExact(candidateCount,
                    Objects.requireNonNull(partition, "C3 v8 coverage-mask partition").size());
        }
        long payloadBytes = V8CoverageMaskIndex.payloadBytes(retained.size(), candidateCount);
        long serviceChecks = Math.multiplyExact((long) retained.size(), candidateCount);
        // Both bounds are checked before any partition is copied, so an oversized index is refused
        // without allocating masks. 8388608 bytes is 8 MiB.
        if (payloadBytes > 8388608L || serviceChecks > 64000000L) {
            return Optional.empty();
        }
        ArrayList<List<LocalPlaceEnvelope.PlacedEnvelope>> copies = new ArrayList<>(partitions.size());
        long copiedCandidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitions) {
            List<LocalPlaceEnvelope.PlacedEnvelope> copy = List.copyOf(partition);
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : copy) {
                Objects.requireNonNull(envelope, "C3 v8 coverage-mask candidate envelope");
            }
            copies.add(copy);
            copiedCandidateCount = Math.addExact(copiedCandidateCount, copy.size());
        }
        // The inner lists were measured before copying. This catches a partition whose size
        // changed between the two passes, which would make payloadBytes wrong.
        if (copiedCandidateCount != candidateCount) {
            throw new IllegalArgumentException("C3 v8 coverage-mask partition size drifted");
        }
        return Optional.of(new V8CoverageMaskIndex(retained, copies, payloadBytes));
    }

    /** Categories of work charged to the cumulative budget by the exact-coverage search. */
    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    /**
     * Per-partition support counts and union words of the live candidate domains, maintained
     * incrementally as candidates are removed and restored.
     */
    static final class V8CoverageExactSupportState {
        /**
         * Both sentinels are negative, so they can never collide with a partition index.
         */
        private static final int NO_SUPPORTING_PARTITION = -1;
        private static final int MULTIPLE_SUPPORTING_PARTITIONS = -2;
        private final V8CoverageMaskIndex index;
        private final long[][] unionWordsByPartition;
        private final int[][] supportCountsByPartition;
        private final long modeledBytes;

        private V8CoverageExactSupportState(
                V8CoverageMaskIndex index, BitSet[] domains, LazyCumulativeWorkBudget budget) {
            this.index = Objects.requireNonNull(index,
                    "C3 v8 exact support-state mask index");
            Objects.requireNonNull(domains, "C3 v8 exact support-state domains");
            Objects.requireNonNull(budget, "C3 v8 exact support-state work authority");
            int partitionCount = index.partitionCount();
            if (domains.length != partitionCount) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state partition domain drifted");
            }
            try {
                modeledBytes = modeledBytes(partitionCount, index.coverageWordCount(),
                        index.cellCount());
            } catch (ArithmeticException arithmeticFailure) {
                // An overflow in the size model is reported with Long.MAX_VALUE as the byte
                // figure, since no real size can be computed.
                throw supportPayloadUnknown(Long.MAX_VALUE);
            }
            if (modeledBytes > 8388608L) {
                throw supportPayloadUnknown(modeledBytes);
            }
            // This charges one unit per union word and per support counter of every partition,
            // before the arrays are allocated.
            budget.record(Math.addExact(
                            Math.multiplyExact((long) partitionCount, index.coverageWordCount()),
                            Math.multiplyExact((long) partitionCount, index.cellCount())),
                    V8CoverageExactWorkKind.UNION);
            unionWordsByPartition = new long[partitionCount][index.coverageWordCount()];
            supportCountsByPartition = new int[partitionCount][index.cellCount()];
            for (int partition = 0; partition < partitionCount; partition++) {
                // Support counts start at zero, so the root domains are added with restore=true.
                // Passing -1 skips the expected-count check.
                adjustCandidates(partition,
                        Objects.requireNonNull(domains[partition],
                                "C3 v8 exact support-state partition domain"),
                        -1,
                        true,
                        budget,
                        V8CoverageExactWorkKind.UNION);
            }
        }

        int supportCount(int partition, int cell) {
            requirePartition(partition);
            if (cell < 0 || cell >= index.cellCount()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state cell drifted");
            }
            return supportCountsByPartition[partition][cell];
        }

        BitSet unionSnapshot(int partition) {
            requirePartition(partition);
            // BitSet.valueOf copies the words, so the snapshot does not follow later removals or
            // restores.
            return BitSet.valueOf(unionWordsByPartition[partition]);
        }

        long modeledBytes() {
            return modeledBytes;
        }

        void removeCandidates(int partition, BitSet domain, LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, -1, false, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Restoring adds the domain's candidates back to the support counts and unions; it is
         * charged as propagation work.
         */
        void restoreCandidates(int partition, BitSet domain,
                LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, -1, true, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        private void removeCandidates(
                int partition, BitSet domain, int expectedRemainingCandidates,
                LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, expectedRemainingCandidates, false, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        private void restoreCandidates(
                int partition, BitSet domain, int expectedRemainingCandidates,
                LazyCumulativeWorkBudget budget) {
            adjustCandidates(partition, domain, expectedRemainingCandidates, true, budget,
                    V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Returns the only unassigned partition whose live candidates cover the cell,
         * {@code NO_SUPPORTING_PARTITION} if none does, or
         * {@code MULTIPLE_SUPPORTING_PARTITIONS} if several do.
         */
        private int soleSupportingPartition(int cell, int[] ordinals,
                LazyCumulativeWorkBudget budget) {
            if (cell < 0 || cell >= index.cellCount()
                    || ordinals.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state witness domain drifted");
            }
            int supporter = NO_SUPPORTING_PARTITION;
            for (int partition = 0; partition < ordinals.length; partition++) {
                budget.record(1L, V8CoverageExactWorkKind.UNION);
                // A non-negative ordinal marks a partition as already assigned; only unassigned
                // partitions can still supply support.
                if (ordinals[partition] >= 0 || supportCountsByPartition[partition][cell] == 0) {
                    continue;
                }
                // The method returns as soon as a second supporter appears, so later partitions
                // are neither scanned nor charged.
                if (supporter != NO_SUPPORTING_PARTITION) {
                    return MULTIPLE_SUPPORTING_PARTITIONS;
                }
                supporter = partition;
            }
            return supporter;
        }

        private BitSet witnessSupporters(int partition, int cell, BitSet domain,
                int expectedSupport, LazyCumulativeWorkBudget budget) {
            requirePartition(partition);
            Objects.requireNonNull(domain, "C3 v8 exact support-state witness domain");
            if (cell < 0 || cell >= index.cellCount() || expectedSupport < 0) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state witness drifted");
            }
            int candidateCount = index.partitionSize(partition);
            budget.record(Math.addExact(Math.multiplyExact(2L,
                            v8CoverageExactCandidateWords(candidateCount)), expectedSupport),
                    V8CoverageExactWorkKind.UNION);
            // The domain may not name candidates at or beyond the partition size. Its cardinality
            // must also equal the caller's expected support.
            if (domain.nextSetBit(candidateCount) >= 0
                    || domain.cardinality() != expectedSupport) {
                throw new IllegalStateException(
                        "C3 v8 exact support-state witness domain drifted");
            }
            BitSet supporters = new BitSet(candidateCount);
            int matches = 0;
            for (int local = domain.nextSetBit(0); local >= 0;
                    local = domain.nextSetBit(local + 1)) {
                if (index.coversCell(partition, local, cell)) {
                    supporters.set(local);
                    matches++;
                }
            }
            // The recount from the masks must agree with the incrementally kept count. A mismatch
            // means removes and restores have become unbalanced.
            if (matches != supportCountsByPartition[partition][cell]) {
                throw new IllegalStateException(
                        "C3 v8 exact support-state witness count drifted");
            }
            return supporters;
        }

        /**
         * Checks whether the covered words together with the live unions of every unassigned
         * partition cover all cells.
         */
        private boolean optimisticallyCovers(long[] coverage, int[] ordinals,
                LazyCumulativeWorkBudget budget) {
            if (coverage.length != index.coverageWordCount()
                    || ordinals.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state union domain drifted");
            }
            budget.record(ordinals.length, V8CoverageExactWorkKind.UNION);
            int unassigned = 0;
            for (int ordinal : ordinals) {
                if (ordinal < 0) {
                    unassigned++;
                }
            }
            for (int word = 0; word < coverage.length; word++) {
                // Each word costs one unit plus one per unassigned partition whose union is ORed
                // in.
                budget.record(Math.addExact(1L, unassigned),
                        V8CoverageExactWorkKind.UNION);
                long available = coverage[word];
                for (int partition = 0; partition < ordinals.length; partition++) {
                    if (ordinals[partition] < 0) {
                        available |= unionWordsByPartition[partition][word];
                    }
                }
                long validMask = -1L;
                // Cells past cellCount in the last word are padding and must not count as
                // uncovered. For example, 70 cells give 70 & 63 = 6, so only the low 6 bits of
                // word 1 are tested.
                if (word == coverage.length - 1 && (index.cellCount() & 63) != 0) {
                    validMask = (1L << (index.cellCount() & 63)) - 1L;
                }
                if ((validMask & ~available) != 0L) {
                    return false;
                }
            }
            return true;
        }

        private void adjustCandidates(int partition, BitSet domain, int expectedRemaining,
                boolean restore, LazyCumulativeWorkBudget budget,
                V8CoverageExactWorkKind workKind) {
            requirePartition(partition);
            Objects.requireNonNull(domain,
                    "C3 v8 exact support-state candidate adjustment");
            Objects.requireNonNull(budget,
                    "C3 v8 exact support-state adjustment work authority");
            int candidateCount = index.partitionSize(partition);
            long candidateWords = v8CoverageExactCandidateWords(candidateCount);
            budget.record(candidateWords, workKind);
            // Bits at or beyond candidateCount would index mask rows of other candidates, so they
            // are rejected.
            if (domain.nextSetBit(candidateCount) >= 0) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state adjustment domain drifted");
            }
            int selected = domain.cardinality();
            // A negative expectedRemaining turns the cardinality check off; the package-visible
            // remove and restore always pass -1.
            if (expectedRemaining >= 0 && selected != expectedRemaining) {
                throw new IllegalStateException(
                        "C3 v8 exact support-state adjustment count drifted");
            }
            // An empty domain returns after charging only the candidate words and changes no
            // state.
            if (selected == 0) {
                return;
            }
            int words = index.coverageWordCount();
            long touchedWords = Math.multiplyExact((long) selected, words);
            budget.record(Math.addExact(candidateWords, selected), workKind);
            V8CoverageMaskPartition maskPartition = index.partition(partition);
            long affectedCells = 0L;
            for (int local = domain.nextSetBit(0); local >= 0;
                    local = domain.nextSetBit(local + 1)) {
                // The served-cell counts price the inner loop in advance, so the budget is charged
                // before any counter is touched.
                affectedCells = Math.addExact(affectedCells,
                        maskPartition.servedCellCounts()[local]);
            }
            budget.record(Math.addExact(Math.addExact(candidateWords, touchedWords),
                            affectedCells),
                    workKind);
            int[] supports = supportCountsByPartition[partition];
            long[] union = unionWordsByPartition[partition];
            for (int local = domain.nextSetBit(0); local >= 0;
                    local = domain.nextSetBit(local + 1)) {
                // Masks are stored row-major: candidate local owns words local*words through
                // local*words + words - 1.
                int maskOffset = local * words;
                for (int word = 0; word < words; word++) {
                    long decoded = maskPartition.masks()[maskOffset + word];
                    // This walks the set bits of one mask word. Clearing the lowest set bit each
                    // pass visits each covered cell once, in ascending order.
                    while (decoded != 0L) {
                        int bit = Long.numberOfTrailingZeros(decoded);
                        // The cell index is word*64 + bit, matching the word layout that
                        // BitSet.valueOf reads back in unionSnapshot.
                        int cell = word * 64 + bit;
                        int previous = supports[cell];
                        if (restore) {
                            supports[cell] = previous + 1;
                            // The union bit changes only when a cell's support count crosses zero,
                            // so a union bit is set exactly when the count is positive. Restore
                            // and remove calls must therefore stay balanced per candidate, or
                            // counts and unions drift apart.
                            if (previous == 0) {
                                union[word] |= 1L << bit;
                            }
                        } else {
                            int current = previous - 1;
                            supports[cell] = current;
                            if (current == 0) {
                                union[word] &= ~(1L << bit);
                            }
                        }
                        decoded &= decoded - 1L;
                    }
                }
            }
        }

        private void requirePartition(int partition) {
            if (partition < 0 || partition >= unionWordsByPartition.length) {
                throw new IllegalArgumentException(
                        "C3 v8 exact support-state partition drifted");
            }
        }

        private static long modeledBytes(int partitionCount, int words, int cellCount) {
            // The model counts 32 bytes for the object, two outer arrays of partitionCount 8-byte
            // references, and one union-word array plus one support-count array per partition.
            return Math.addExact(32L, Math.addExact(
                    Math.multiplyExact(2L, primitiveArrayBytes(partitionCount, 8)),
                    Math.multiplyExact(partitionCount, Math.addExact(
                            primitiveArrayBytes(words, 8), primitiveArrayBytes(cellCount, 4)))));
        }

        private static long primitiveArrayBytes(int length, int sizeBytes) {
            // Each array gets a 16-byte header and is rounded up to a multiple of 8. For example,
            // 3 ints give 16 + 12 = 28, then (28 + 7) & -8 = 32.
            return Math.addExact(Math.addExact(16L, Math.multiplyExact((long) length, sizeBytes)), 7L)
                    & -8L;
        }

        private static LazyC3CandidateSearch.PlanningUnknownException supportPayloadUnknown(
                long bytes) {
            return new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=v8-coverage-exact-support-payload;bytes="
                            + bytes + ";bound=8388608");
        }
    }

    static V8CoverageExactSupportState v8CoverageExactSupportState(
            V8CoverageMaskIndex index, BitSet[] domains, LazyCumulativeWorkBudget budget) {
        return new V8CoverageExactSupportState(index, domains, budget);
    }

    /**
     * Searches for one candidate per partition that together cover every cell, filtering
     * candidates through the admissibility callback.
     */
    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
            V8CoverageMaskIndex index, BitSet initialCoverage,
            LazyCumulativeWorkBudget budget, V8CoverageExactAdmissibility admissibility) {
        Objects.requireNonNull(index, "C3 v8 exact-coverage mask index");
        // The coverage is cloned so the caller's BitSet is never touched by the search.
        BitSet initialCovered = (BitSet) Objects.requireNonNull(initialCoverage,
                "C3 v8 exact-coverage initial coverage").clone();
        Objects.requireNonNull(budget, "C3 v8 exact-coverage work authority");
        Objects.requireNonNull(admissibility, "C3 v8 exact-coverage admissibility");
        // The initial coverage may only name cells below cellCount.
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException(
                    "invalid C3 v8 exact-coverage initial domain");
        }
        int[] selectedOrdinals = new int[index.partitionCount()];
        // -1 marks a partition as unassigned; the support state and the optimistic cover test rely
        // on this sentinel.
        Arrays.fill(selectedOrdinals, -1);
        if (!v8CoverageExactDepthFirst(index, index.words(initialCovered),
                initialCovered.cardinality(), selectedOrdinals, 0, budget,
                admissibility)) {
            return Optional.empty();
        }
        ArrayList<Integer> ordinals = new ArrayList<>(selectedOrdinals.length);
        for (int ordinal : selectedOrdinals) {
            // A reported success must have assigned every partition, so a leftover -1 is treated
            // as an internal failure.
            if (ordinal < 0) {
                throw new IllegalStateException(
                        "v8 exact-coverage success lost an ordinal assignment");
            }
            ordinals.add(ordinal);
        }
        return Optional.of(List.copyOf(ordinals));
    }

    /**
     * Searches for one candidate per partition that together cover every cell, starting from
     * the root domains of the authority and maintaining support state incrementally.
     */
    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
            V8CoverageMaskIndex index, BitSet initialCoverage,
            LazyCumulativeWorkBudget budget, V8CoverageExactDomainAuthority authority) {
        Objects.requireNonNull(index, "C3 v8 incremental exact-coverage mask index");
        Objects.requireNonNull(budget, "C3 v8 incremental exact-coverage work authority");
        BitSet coverage = Objects.requireNonNull(initialCoverage,
                "C3 v8 incremental exact-coverage initial coverage");
        budget.record(Math.multiplyExact(2L, index.coverageWordCount()),
                V8CoverageExactWorkKind.STRUCTURE);
        BitSet initialCovered = (BitSet) coverage.clone();
        Objects.requireNonNull(authority, "C3 v8 incremental exact-coverage domain authority");
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException(
                    "invalid C3 v8 incremental exact-coverage initial domain");
        }
        int partitionCount = index.partitionCount();
        int[] selectedOrdinals = new int[partitionCount];
        int[] remainingByPartition = new int[partitionCount];
        BitSet[] domains = new BitSet[partitionCount];
        Arrays.fill(selectedOrdinals, -1);
        for (int partition = 0; partition < partitionCount; partition++) {
            int candidateCount = index.partitionSize(partition);
            // Authority slots are offset by two from partition indexes.
            BitSet initial = Objects.requireNonNull(
                    authority.initialAdmissible(partition + 2, budget),
                    "C3 v8 incremental exact-coverage root domain");
            budget.record(Math.multiplyExact(2L,
                            v8CoverageExactCandidateWords(candidateCount)),
                    V8CoverageExactWorkKind.STRUCTURE);
            // A root domain naming candidates beyond the partition size is rejected before it is
            // stored.
            if (initial.nextSetBit(candidateCount) >= 0) {
                throw new IllegalArgumentException(
                        "C3 v8 incremental exact-coverage root domain drifted");
            }
            // Each root domain is cloned, so the search can shrink its own copy without changing
            // what the authority returned.
            domains[partition] = (BitSet) initial.clone();
            remainingByPartition[partition] = initial.cardinality();
            // An empty root domain rules out any full assignment, so the method returns before
            // building the support state.
            if (remainingByPartition[partition] == 0) {
                return Optional.empty();
            }
        }
        V8CoverageExactSupportState supportState =
                v8CoverageExactSupportState(index, domains, budget);
        budget.record(Math.multiplyExact(2L, index.coverageWordCount()),
                V8CoverageExactWorkKind.STRUCTURE);
        if (!v8CoverageExactIncrementalDepthFirst(index, index.words(initialCovered),
                initialCovered.cardinality(), selectedOrdinals, domains,
                remainingByPartition, supportState, 0, budget, authority)) {
            return Optional.empty();
        }
        ArrayList<Integer> ordinals = new ArrayList<>(selectedOrdinals.length);
        for (int ordinal : selectedOrdinals) {
            if (ordinal < 0) {
                throw new IllegalStateException(
                        "v8 incremental exact-coverage success lost an ordinal assignment");
            }
            ordinals.add(ordinal);
        }
        return Optional.of(List.copyOf(ordinals));
    }

}
