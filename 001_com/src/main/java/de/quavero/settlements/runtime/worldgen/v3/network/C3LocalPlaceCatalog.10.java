package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    /**
     * This index holds, for each envelope group in input order, a bit mask per envelope of the
     * usable cells within the tolerance. It also holds a cell order for picking rare witnesses and
     * suffix unions for checking what later groups can still reach.
     */
    static final class V8CoverageMaskIndex {
        private final int cellCount;
        private final int wordCount;
        private final List<V8CoverageMaskPartition> partitions;
        private final long[] suffixUnions;
        private final int[] rareCellOrder;
        private final long payloadBytes;

        private V8CoverageMaskIndex(List<DynamicRegionalPlanner.UsableCell> cells,
                List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> envelopeGroups, long payloadBytes) {
            cellCount = cells.size();
            // This is the ceiling division of cells into 64-bit words. For example, 130 cells need
            // 3 words and 128 cells need 2.
            wordCount = Math.toIntExact((cellCount + Long.SIZE - 1L) / Long.SIZE);
            RegionalSettlementPlan.Point[] usableCells = new RegionalSettlementPlan.Point[cellCount];
            for (int index = 0; index < cellCount; index++) {
                usableCells[index] = Objects.requireNonNull(cells.get(index), "C3 v8 coverage-mask cell").point();
            }
            // coverage reach around each envelope
            long tolerance = 1500L;
            // The square is compared against squaredDistanceTo so no square root is needed. 1500
            // squared is 2,250,000.
            long toleranceSquared = Math.multiplyExact(tolerance, tolerance);
            int[] serviceabilityCounts = new int[cellCount];
            int[] candidateCoverageCounts = new int[cellCount];
            boolean[] coveredByGroup = new boolean[cellCount];
            ArrayList<V8CoverageMaskPartition> builtPartitions = new ArrayList<>(envelopeGroups.size());
            for (List<LocalPlaceEnvelope.PlacedEnvelope> envelopeGroup : envelopeGroups) {
                // This is cleared per group so serviceabilityCounts rises at most once per group,
                // however many envelopes in the group reach the cell.
                Arrays.fill(coveredByGroup, false);
                // The masks are laid out flat, one run of wordCount words per envelope, with the
                // envelope at index i starting at i * wordCount. An oversized product throws
                // ArithmeticException instead of wrapping.
                long[] masks = new long[Math.toIntExact(Math.multiplyExact((long) envelopeGroup.size(), wordCount))];
                int[] servedCellCounts = new int[envelopeGroup.size()];
                for (int envelopeIndex = 0; envelopeIndex < envelopeGroup.size(); envelopeIndex++) {
                    LocalPlaceEnvelope.PlacedEnvelope envelope = envelopeGroup.get(envelopeIndex);
                    LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
                    int maskOffset = Math.multiplyExact(envelopeIndex, wordCount);
                    for (int cellIndex = 0; cellIndex < usableCells.length; cellIndex++) {
                        RegionalSettlementPlan.Point cell = usableCells[cellIndex];
                        // The bounding box grown by the tolerance is a cheap rejection test. Only
                        // cells inside it pay for the exact squared-distance check.
                        if (cell.x() >= bounds.minX() - tolerance
                                && cell.x() <= bounds.maxX() + tolerance
                                && cell.z() >= bounds.minZ() - tolerance
                                && cell.z() <= bounds.maxZ() + tolerance
                                && envelope.squaredDistanceTo(cell.x(), cell.z()) <= toleranceSquared) {
                            // Because '-' binds tighter than '&', this is cellIndex & 63, the bit
                            // within the word. For example, cell 130 lands in word 2, bit 2. Bits
                            // at or past cellCount in the last word are never set.
                            masks[maskOffset + cellIndex / Long.SIZE] |= 1L << (cellIndex & Long.SIZE - 1);
                            candidateCoverageCounts[cellIndex] = Math.incrementExact(candidateCoverageCounts[cellIndex]);
                            coveredByGroup[cellIndex] = true;
                        }
                    }
                    // Counts the envelope's reach over the whole mask. Padding bits are never set,
                    // so the count never exceeds cellCount.
                    int servedCells = 0;
                    for (int word = 0; word < wordCount; word++) {
                        servedCells = Math.addExact(servedCells,
                                Long.bitCount(masks[maskOffset + word]));
                    }
                    servedCellCounts[envelopeIndex] = servedCells;
                }
                for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                    if (coveredByGroup[cellIndex]) {
                        serviceabilityCounts[cellIndex] = Math.incrementExact(serviceabilityCounts[cellIndex]);
                    }
                }
                builtPartitions.add(new V8CoverageMaskPartition(
                        envelopeGroup.size(), masks, servedCellCounts));
            }
            partitions = List.copyOf(builtPartitions);
            // cells served by the fewest partitions, then the fewest candidates, come first
            Integer[] orderedCells = new Integer[cellCount];
            for (int index = 0; index < cellCount; index++) {
                orderedCells[index] = index;
            }
            // The final tie-break on the cell index makes the order total. The witness chosen by
            // rarestUncoveredCell is therefore the same from run to run.
            Arrays.sort(orderedCells, Comparator
                    .comparingInt((Integer cell) -> serviceabilityCounts[cell])
                    .thenComparingInt(cell -> candidateCoverageCounts[cell])
                    .thenComparingInt(Integer::intValue));
            rareCellOrder = new int[cellCount];
            for (int index = 0; index < cellCount; index++) {
                rareCellOrder[index] = orderedCells[index];
            }
            // suffixUnions[p] holds the union of every candidate mask in partitions p and later
            suffixUnions = new long[Math.multiplyExact(partitions.size() + 1, wordCount)];
            for (int partition = partitions.size() - 1; partition >= 0; partition--) {
                int offset = Math.multiplyExact(partition, wordCount);
                int nextOffset = Math.addExact(offset, wordCount);
                // Blocks are built from the back, each starting as a copy of the block after it.
                // That keeps suffixUnions[p] a superset of suffixUnions[p + 1] without a second
                // pass.
                System.arraycopy(suffixUnions, nextOffset, suffixUnions, offset, wordCount);
                V8CoverageMaskPartition built = partitions.get(partition);
                for (int index = 0; index < built.candidateCount(); index++) {
                    int maskOffset = Math.multiplyExact(index, wordCount);
                    for (int word = 0; word < wordCount; word++) {
                        suffixUnions[offset + word] |= built.masks()[maskOffset + word];
                    }
                }
            }
            this.payloadBytes = payloadBytes;
        }

        /**
         * This is the byte size of one mask per utility plus one int count per utility. For
         * example, 130 cells and 10 utilities give 3 * 10 * 8 + 10 * 4 = 280. The constructor
         * stores the value it is given as it stands.
         */
        static long payloadBytes(int cellCount, long utilityCount) {
            if (cellCount < 0 || utilityCount < 0L) {
                throw new IllegalArgumentException("negative C3 v8 coverage-mask payload domain");
            }
            long maskWords = Math.multiplyExact(
                    (cellCount + Long.SIZE - 1L) / Long.SIZE, utilityCount);
            return Math.addExact(Math.multiplyExact(maskWords, Long.BYTES),
                    Math.multiplyExact(utilityCount, Integer.BYTES));
        }

        long payloadBytes() {
            return payloadBytes;
        }

        int cellCount() {
            return cellCount;
        }

        int partitionCount() {
            return partitions.size();
        }

        int partitionSize(int partitionIndex) {
            return partition(partitionIndex).candidateCount();
        }

        int coverageWordCount() {
            return wordCount;
        }

        int servedCellCount(int partitionIndex, int candidateIndex) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask served-count candidate drifted");
            }
            return built.servedCellCounts()[candidateIndex];
        }

        BitSet servedCells(int partitionIndex, int candidateIndex) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask candidate index drifted");
            }
            long[] words = new long[wordCount];
            System.arraycopy(built.masks(), Math.multiplyExact(candidateIndex, wordCount), words, 0, wordCount);
            // The words are copied first, so changes to the returned BitSet never reach the stored
            // masks.
            return BitSet.valueOf(words);
        }

        private V8CoverageMaskPartition partition(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask partition index drifted");
            }
            return partitions.get(partitionIndex);
        }

        /**
         * toLongArray drops trailing zero words, so the result is zero-padded back to wordCount.
         * Any words beyond it are truncated.
         */
        private long[] words(BitSet cells) {
            long[] values = cells.toLongArray();
            long[] result = new long[wordCount];
            System.arraycopy(values, 0, result, 0, Math.min(values.length, result.length));
            return result;
        }

        private int firstUncoveredCell(long[] covered) {
            if (covered.length != wordCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask word domain drifted");
            }
            for (int word = 0; word < wordCount; word++) {
                // This masks off padding bits in the last word. For example, with 130 cells the
                // last word keeps only bits 0 and 1: (1 << 2) - 1 = 0b11. When cellCount is a
                // multiple of 64, every word is fully valid. With zero cells there are no words,
                // and the result is -1.
                long validMask = word == wordCount - 1 && (cellCount & Long.SIZE - 1) != 0
                        ? (1L << (cellCount & Long.SIZE - 1)) - 1L : -1L;
                long uncovered = validMask & ~covered[word];
                if (uncovered != 0L) {
                    return Math.addExact(Math.multiplyExact(word, Long.SIZE),
                            Long.numberOfTrailingZeros(uncovered));
                }
            }
            return -1;
        }

        /**
         * The full wordCount is charged before scanning, even when the first word already holds an
         * uncovered cell.
         */
        private int firstUncoveredCell(long[] covered, LazyCumulativeWorkBudget work) {
            Objects.requireNonNull(work, "C3 v8 exact-coverage union work authority")
                    .record(wordCount, V8CoverageExactWorkKind.UNION);
            return firstUncoveredCell(covered);
        }

        private int rarestUncoveredCell(long[] covered) {
            if (covered.length != wordCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask word domain drifted");
            }
            for (int cellIndex : rareCellOrder) {
                int word = cellIndex / Long.SIZE;
                long bit = 1L << (cellIndex & Long.SIZE - 1);
                if ((covered[word] & bit) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        private int rarestUncoveredCell(long[] covered, LazyCumulativeWorkBudget work) {
            if (covered.length != wordCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask word domain drifted");
            }
            Objects.requireNonNull(work, "C3 v8 exact-coverage witness work authority");
            for (int cellIndex : rareCellOrder) {
                // One unit is charged per cell inspected, so the cost grows with how far down
                // rareCellOrder the witness sits.
                work.record(1L, V8CoverageExactWorkKind.WITNESS);
                int word = cellIndex / Long.SIZE;
                long bit = 1L << (cellIndex & Long.SIZE - 1);
                if ((covered[word] & bit) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        /**
         * This ORs every available candidate's mask into suppliedAtWitness and marks those
         * reaching the witness cell in supplyingCandidates. Both outputs are accumulated, never
         * cleared, so the caller owns their reset. availableCandidates must hold no index at or
         * beyond the partition size.
         */
        private void accumulatePotentialCoverage(int partitionIndex, BitSet availableCandidates,
                int witnessCell, long[] suppliedAtWitness, BitSet supplyingCandidates) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            Objects.requireNonNull(availableCandidates, "C3 v8 exact-coverage available candidates");
            Objects.requireNonNull(supplyingCandidates, "C3 v8 exact-coverage witness supporters");
            if (suppliedAtWitness.length != wordCount || witnessCell < 0 || witnessCell >= cellCount
                    || availableCandidates.nextSetBit(built.candidateCount()) >= 0) {
                throw new IllegalArgumentException("C3 v8 exact-coverage potential domain drifted");
            }
            int word = witnessCell / Long.SIZE;
            long bit = 1L << (witnessCell & Long.SIZE - 1);
            for (int candidate = availableCandidates.nextSetBit(0); candidate >= 0;
                    candidate = availableCandidates.nextSetBit(candidate + 1)) {
                int offset = Math.multiplyExact(candidate, wordCount);
                if ((built.masks()[offset + word] & bit) != 0L) {
                    supplyingCandidates.set(candidate);
                }
                for (int index = 0; index < wordCount; index++) {
                    suppliedAtWitness[index] |= built.masks()[offset + index];
                }
            }
        }

        private void accumulatePotentialCoverage(int partitionIndex, BitSet availableCandidates,
                int availableCount, int witnessCell, long[] suppliedAtWitness,
                BitSet supplyingCandidates, LazyCumulativeWorkBudget work) {
            if (availableCount < 0) {
                throw new IllegalArgumentException("negative C3 v8 exact-coverage available domain");
            }
            // The charge is availableCount * (wordCount + 1), taken from the count the caller
            // passes and made before any candidate is visited.
            long units = Math.multiplyExact(availableCount,
                    Math.addExact((long) wordCount, 1L));
            Objects.requireNonNull(work, "C3 v8 exact-coverage potential work authority")
                    .record(units, V8CoverageExactWorkKind.UNION);
            accumulatePotentialCoverage(partitionIndex, availableCandidates, witnessCell,
                    suppliedAtWitness, supplyingCandidates);
        }

        private boolean coversCell(int partitionIndex, int candidateIndex, int cellIndex) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= built.candidateCount()
                    || cellIndex < 0 || cellIndex >= cellCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask cell domain drifted");
            }
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            int word = cellIndex / Long.SIZE;
            long bit = 1L << (cellIndex & Long.SIZE - 1);
            return (built.masks()[maskOffset + word] & bit) != 0L;
        }

        /**
         * Counts the candidate's cells not yet covered. No valid-cell mask is needed because
         * padding bits are never set in candidate masks.
         */
        private int gain(int partitionIndex, int candidateIndex, long[] covered) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (covered.length != wordCount || candidateIndex < 0
                    || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask gain domain drifted");
            }
            int result = 0;
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            for (int word = 0; word < wordCount; word++) {
                result = Math.addExact(result, Long.bitCount(built.masks()[maskOffset + word] & ~covered[word]));
            }
            return result;
        }

        private int gain(int partitionIndex, int candidateIndex, long[] covered,
                LazyCumulativeWorkBudget work) {
            Objects.requireNonNull(work, "C3 v8 exact-coverage gain work authority")
                    .record(wordCount, V8CoverageExactWorkKind.EXPANSION);
            return gain(partitionIndex, candidateIndex, covered);
        }

        /**
         * True when this candidate covers every cell that is still uncovered and that no later
         * partition can reach. A false result means skipping it here leaves such a cell
         * permanently uncovered. For the last partition, futureOffset points at the all-zero
         * trailing block of suffixUnions.
         */
        private boolean coversRequiredNow(int partitionIndex, int candidateIndex, long[] covered) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (covered.length != wordCount || candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask required domain drifted");
            }
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            int futureOffset = Math.multiplyExact(partitionIndex + 1, wordCount);
            for (int word = 0; word < wordCount; word++) {
                long validMask = word == wordCount - 1 && (cellCount & Long.SIZE - 1) != 0
                        ? (1L << (cellCount & Long.SIZE - 1)) - 1L : -1L;
                long required = validMask
                        & ~covered[word]
                        & ~suffixUnions[futureOffset + word]
                        & ~built.masks()[maskOffset + word];
                if (required != 0L) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a fresh array and leaves covered untouched, so states holding the old array keep
         * their coverage.
         */
        private long[] coveredWith(int partitionIndex, int candidateIndex, long[] covered) {
            V8CoverageMaskPartition built = partition(partitionIndex);
            if (covered.length != wordCount || candidateIndex < 0 || candidateIndex >= built.candidateCount()) {
                throw new IllegalArgumentException("C3 v8 coverage-mask update domain drifted");
            }
            long[] next = covered.clone();
            int maskOffset = Math.multiplyExact(candidateIndex, wordCount);
            for (int word = 0; word < wordCount; word++) {
                next[word] |= built.masks()[maskOffset + word];
            }
            return next;
        }

        private long[] coveredWith(int partitionIndex, int candidateIndex, long[] covered,
                LazyCumulativeWorkBudget work) {
            Objects.requireNonNull(work, "C3 v8 exact-coverage update work authority")
                    .record(Math.multiplyExact(2L, wordCount), V8CoverageExactWorkKind.EXPANSION);
            return coveredWith(partitionIndex, candidateIndex, covered);
        }

        /**
         * This gives the fewest uncovered cells possible after taking one candidate from this
         * partition. Past the last partition, or for an empty one, it is the current residual.
         */
        private int minimumResidualAfterNext(int partitionIndex, long[] covered, int coveredCount) {
            if (covered.length != wordCount || coveredCount < 0 || coveredCount > cellCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask lookahead domain drifted");
            }
            int residual = Math.subtractExact(cellCount, coveredCount);
            if (partitionIndex >= partitions.size()) {
                return residual;
            }
            V8CoverageMaskPartition built = partition(partitionIndex);
            int maximumGain = 0;
            for (int index = 0; index < built.candidateCount(); index++) {
                maximumGain = Math.max(maximumGain, gain(partitionIndex, index, covered));
            }
            return Math.subtractExact(residual, maximumGain);
        }

        private int minimumResidualAfterNext(int partitionIndex, long[] covered, int coveredCount,
                List<Integer> admissibleCandidates) {
            Objects.requireNonNull(admissibleCandidates, "C3 v8 coverage-mask admissible lookahead");
            if (covered.length != wordCount || coveredCount < 0 || coveredCount > cellCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask lookahead domain drifted");
            }
            int residual = Math.subtractExact(cellCount, coveredCount);
            if (partitionIndex >= partitions.size()) {
                return residual;
            }
            V8CoverageMaskPartition built = partition(partitionIndex);
            BitSet seen = new BitSet(built.candidateCount());
            int maximumGain = 0;
            for (Integer candidate : admissibleCandidates) {
                int candidateIndex = Objects.requireNonNull(candidate,
                        "C3 v8 coverage-mask admissible lookahead candidate");
                // Duplicates are rejected so each admissible candidate is counted once.
                if (candidateIndex < 0 || candidateIndex >= built.candidateCount() || seen.get(candidateIndex)) {
                    throw new IllegalArgumentException("invalid C3 v8 coverage-mask lookahead candidate");
                }
                seen.set(candidateIndex);
                maximumGain = Math.max(maximumGain, gain(partitionIndex, candidateIndex, covered));
            }
            return Math.subtractExact(residual, maximumGain);
        }
    }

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
     * Masks use the same flat layout as in the constructor. servedCellCounts must hold exactly one
     * entry per candidate.
     */
    private record V8CoverageMaskPartition(

            int candidateCount,

            long[] masks,

            int[] servedCellCounts) {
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
     * futureResidual is checked only for being non-negative. coveredWords is kept by reference.
     */
    private record V8CoverageBeamState(
            int[] candidateIndexes,
            long[] coveredWords,
            int coveredCount,
            int futureResidual) {
        private V8CoverageBeamState {
            Objects.requireNonNull(candidateIndexes, "C3 v8 coverage-beam prefix");
            Objects.requireNonNull(coveredWords, "C3 v8 coverage-beam covered words");
            if (coveredCount < 0 || futureResidual < 0) {
                throw new IllegalArgumentException("negative C3 v8 coverage-beam coverage");
            }
        }
    }

    private record V8CoverageBeamExpansion(
            int candidateIndex,
            int gain) {
        private V8CoverageBeamExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-beam expansion");
            }
        }
    }

    private record V8CoverageExactExpansion(
            int candidateIndex,
            boolean coversWitness,
            int gain) {
        private V8CoverageExactExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException("invalid v8 exact-coverage expansion");
            }
        }
    }
    /**
     * Returns the admissible candidate reaching the most unserved cells. Ties go to the envelope
     * nearer the farthest witness, then to betterV8CoverageCandidate. The result is -1 when no
     * candidate reaches any unserved cell, including when no candidates are given.
     */
    static int v8CoverageSetCandidateIndex(List<DynamicRegionalPlanner.UsableCell> cells,
                                           BitSet unservedCells,
                                           RegionalSettlementPlan.Point farthest,
                                           List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
                                           int[] compiledVariantCountByUtility,
                                           List<RegionalSettlementPlan.Point> candidateAnchors,
                                           List<Integer> localCandidates) {
        List<DynamicRegionalPlanner.UsableCell> immutableCells =
                List.copyOf(Objects.requireNonNull(cells, "C3 v8 coverage-set cells"));
        // The set is cloned so the caller's set is never changed here.
        BitSet unserved =
                (BitSet) Objects.requireNonNull(unservedCells, "C3 v8 coverage-set unserved cells").clone();
        Objects.requireNonNull(farthest, "C3 v8 coverage-set farthest witness");
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes =
                List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-set candidate envelopes"));
        int[] variantCounts =
                Objects.requireNonNull(compiledVariantCountByUtility, "C3 v8 coverage-set variants").clone();
        List<RegionalSettlementPlan.Point> anchors =
                List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-set candidate anchors"));
        List<Integer> indexes =
                List.copyOf(Objects.requireNonNull(localCandidates, "C3 v8 coverage-set admissible candidates"));
        // unserved may not name a cell index at or beyond the cell count.
        if (envelopes.size() != variantCounts.length
                || envelopes.size() != anchors.size()
                || unserved.nextSetBit(immutableCells.size()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate domain");
        }

        // coverage reach around each envelope
        long tolerance = 1500L;
        long toleranceSquared = Math.multiplyExact(tolerance, tolerance);
        BitSet seen = new BitSet(envelopes.size());
        int selectedIndex = -1;
        int selectedUnservedCoverage = 0;
        long selectedDistanceSquared = Long.MAX_VALUE;
        for (Integer candidate : indexes) {
            int candidateIndex = Objects.requireNonNull(candidate, "C3 v8 coverage-set candidate index");
            // Out-of-range, repeated or negative-variant candidates throw instead of being
            // skipped.
            if (candidateIndex < 0
                    || candidateIndex >= envelopes.size()
                    || seen.get(candidateIndex)
                    || variantCounts[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate index");
            }
            seen.set(candidateIndex);

            LocalPlaceEnvelope.PlacedEnvelope envelope = Objects.requireNonNull(
                    envelopes.get(candidateIndex), "C3 v8 coverage-set candidate envelope");
            LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
            int unservedCoverage = 0;
            for (int cellIndex = unserved.nextSetBit(0);
                    cellIndex >= 0;
                    cellIndex = unserved.nextSetBit(cellIndex + 1)) {
                RegionalSettlementPlan.Point cell = Objects.requireNonNull(
                        immutableCells.get(cellIndex), "C3 v8 coverage-set cell").point();
                if (cell.x() < bounds.minX() - tolerance
                        || cell.x() > bounds.maxX() + tolerance
                        || cell.z() < bounds.minZ() - tolerance
                        || cell.z() > bounds.maxZ() + tolerance
                        || envelope.squaredDistanceTo(cell.x(), cell.z()) > toleranceSquared) {
                    continue;
                }
                unservedCoverage = Math.incrementExact(unservedCoverage);
            }
            // A candidate reaching no unserved cell is never chosen, however near it lies to the
            // witness.
            if (unservedCoverage == 0) {
                continue;
            }

            // Distance counts only as a tie-break after coverage, so it is computed only for
            // candidates that survive.
            long distanceSquared = envelope.squaredDistanceTo(farthest.x(), farthest.z());
            if (selectedIndex < 0
                    || unservedCoverage > selectedUnservedCoverage
                    || (unservedCoverage == selectedUnservedCoverage
                    && (distanceSquared < selectedDistanceSquared
                    || (distanceSquared == selectedDistanceSquared
                    && betterV8CoverageCandidate(candidateIndex, selectedIndex, variantCounts, anchors))))) {
                selectedIndex = candidateIndex;
                selectedUnservedCoverage = unservedCoverage;
                selectedDistanceSquared = distanceSquared;
            }
        }
        return selectedIndex;
    }

    /**
     * Picks the admissible candidate whose envelope lies nearest the witness; equal
     * distances are settled by {@code betterV8CoverageCandidate}.
     */
    static int v8CoverageCandidateIndex(RegionalSettlementPlan.Point farthest,
                                        List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
                                        int[] compiledVariantCountByUtility,
                                        List<RegionalSettlementPlan.Point> candidateAnchors,
                                        List<Integer> localCandidates) {
        Objects.requireNonNull(farthest, "C3 v8 coverage-selector witness");
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes =
                List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-selector candidate envelopes"));
        int[] variantCounts =
                Objects.requireNonNull(compiledVariantCountByUtility, "C3 v8 coverage-selector variants").clone();
        List<RegionalSettlementPlan.Point> anchors =
                List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-selector anchors"));
        List<Integer> indexes =
                List.copyOf(Objects.requireNonNull(localCandidates, "C3 v8 coverage-selector admissible candidates"));
        // Requiring at least one admissible candidate means a valid call never returns -1.
        if (envelopes.size() != variantCounts.length
                || envelopes.size() != anchors.size()
                || indexes.isEmpty()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate domain");
        }

        BitSet seen = new BitSet(envelopes.size());
        int selectedIndex = -1;
        long selectedDistanceSquared = Long.MAX_VALUE;
        for (Integer candidate : indexes) {
            int candidateIndex = Objects.requireNonNull(candidate, "C3 v8 coverage-selector candidate index");
            if (candidateIndex < 0
                    || candidateIndex >= envelopes.size()
                    || seen.get(candidateIndex)
                    || variantCounts[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
            }
            seen.set(candidateIndex);
            long distanceSquared = envelopes.get(candidateIndex)
                    .squaredDistanceTo(farthest.x(), farthest.z());
            if (selectedIndex < 0
                    || distanceSquared < selectedDistanceSquared
                    || (distanceSquared == selectedDistanceSquared
                    && betterV8CoverageCandidate(
                    candidateIndex, selectedIndex, variantCounts, anchors))) {
                selectedIndex = candidateIndex;
                selectedDistanceSquared = distanceSquared;
            }
        }
        return selectedIndex;
    }

}
