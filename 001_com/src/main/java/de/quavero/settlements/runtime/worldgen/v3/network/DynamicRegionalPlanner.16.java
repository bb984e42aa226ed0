package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * Callers reserve work before doing it, so a charger that throws stops the search ahead of the
     * refused work.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] values, int depth);

        long selectedPrefixRevision(int[] values, int depth);
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                int suitabilityScore) {
            RegionalSettlementPlan.Point cellPoint = Objects.requireNonNull(point, "analytical cell point");
            // The cast to long keeps Math.abs correct for Integer.MIN_VALUE, which then fails the
            // 30,000,000 bound instead of staying negative.
            if (Math.abs((long) cellPoint.x()) <= 30000000L && Math.abs((long) cellPoint.z()) <= 30000000L) {
                // Clearance and score must be non-negative; surfaceY is not range-checked.
                if (inlandClearanceBlocks >= 0 && suitabilityScore >= 0) {
                    this.point = cellPoint;
                    this.surfaceY = surfaceY;
                    this.inlandClearanceBlocks = inlandClearanceBlocks;
                    this.suitabilityScore = suitabilityScore;
                    return;
                }
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
            throw new IllegalArgumentException("analytical cell lies outside the world border");
        }
    }

    /**
     * Holds the maximum distance in blocks and the cell at which it occurs.
     */
    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

    static final class FineCoveragePrefixMemo {
        // Squared coverage radius of 1500 blocks.
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1500L, 1500);

        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        private int publishedDepth;
        /**
         * -1 means no witness; any other value must be a cell index below cellCount.
         */
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        C3Coverage completeSparsePreparedCoverageSliceExactly(
                FineSparseCoverageAuthority authority,
                int[] values,
                int depth,
                long revision,
                LocalPlaceEnvelope candidate,
                int candidateX,
                int candidateZ,
                FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(authority, "C3 fine sparse completion search");
            Objects.requireNonNull(values, "C3 fine sparse completion selected values");
            Objects.requireNonNull(candidate, "C3 fine sparse completion candidate envelope");
            Objects.requireNonNull(charger, "C3 fine sparse completion work authority");
            List<UsableCell> cells = Objects.requireNonNull(authority.coverageCells(), "C3 fine sparse completion cells");
            int parentDepth = depth - 1;
            // Exact completion runs only at depth 6. It must sit on a published depth-5 prefix
            // whose cached uncovered count, revision and cell count still match, so the bitmaps
            // and slices below describe the same prefix.
            if (depth != 6
                    || publishedDepth != parentDepth
                    || cachedUncoveredPrefixDepth != parentDepth
                    || cachedUncoveredCount < 0
                    || cachedUncoveredCount > cellCount
                    || !completionPrefixMatches(depth, revision)
                    || cells.size() != cellCount) {
                throw new IllegalStateException("C3 fine sparse exact completion escaped its prepared authority");
            }
            // Slices are laid out depth-major with cellCount entries each. Depth d starts at (d -
            // 1) * cellCount, and the last slice holds the full distances; e.g. 100 cells put
            // depth 6 at 500.
            int parentBase = (parentDepth - 1) * cellCount;
            int sliceBase = (depth - 1) * cellCount;
            int fullBase = (depthCount - 1) * cellCount;
            int parentWordBase = (parentDepth - 1) * wordCount;
            int wordBase = (depth - 1) * wordCount;
            validateCoverageAuthority(cells, uncoveredWordsBySlice, wordBase, wordCount, candidate, charger);
            if (completionWitnessCell < -1 || completionWitnessCell >= cellCount) {
                throw new IllegalStateException("C3 fine sparse completion witness escaped its U6 bitmap");
            }
            // With no witness nothing is probed and covered stays 0, so the final check then
            // requires an empty depth-6 uncovered bitmap.
            int covered = 0;
            if (completionWitnessCell >= 0) {
                charger.reserve(1L, "coverage_completion_probe");
                long squared = candidate.squaredDistanceTo(Math.subtractExact(completionWitnessX, candidateX),
                        Math.subtractExact(completionWitnessZ, candidateZ));
                // The witness is probed first, so a candidate that cannot reach it returns null
                // before any other cell is charged.
                if (squared > COVERAGE_RADIUS_SQUARED) {
                    return null;
                }
                minimumSquaredBySlice[fullBase + completionWitnessCell] = squared;
                covered = 1;
                for (int word = 0; word < wordCount; word++) {
                    charger.reserve(1L, "coverage_completion_word");
                    long bits = uncoveredWordsBySlice[wordBase + word];
                    while (bits != 0L) {
                        int bit = Long.numberOfTrailingZeros(bits);
                        bits &= bits - 1L;
                        int index = (word << 6) + bit;
                        // The witness was already probed and counted, so its bit is skipped. If
                        // the witness is not in the bitmap, covered ends one above the bitmap
                        // count and the final check throws.
                        if (index == completionWitnessCell) {
                            continue;
                        }
                        if (index >= cellCount) {
                            throw new IllegalStateException("C3 fine sparse U6 bitmap exposes padding bits");
                        }
                        charger.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = cells.get(index);
                        squared = candidate.squaredDistanceTo(
                                Math.subtractExact(cell.point().x(), candidateX),
                                Math.subtractExact(cell.point().z(), candidateZ));
                        // A single cell outside the 1500-block radius rules the candidate out.
                        if (squared > COVERAGE_RADIUS_SQUARED) {
                            return null;
                        }
                        minimumSquaredBySlice[fullBase + index] = squared;
                        covered = Math.incrementExact(covered);
                    }
                }
            }
            if (covered > cachedUncoveredCount) {
                throw new IllegalStateException("C3 fine sparse U6 count escaped its U5 parent");
            }
            int missing = cachedUncoveredCount - covered;
            int unchanged = cellCount - cachedUncoveredCount;
            // Charges the whole tail in one reservation: one unit per uncovered cell not probed,
            // two per cell the prefix already covers, and one per word; e.g. 100 cells, 10
            // uncovered, 4 probed and 2 words reserve 6 + 180 + 2 = 188.
            charger.reserve(Math.addExact(Math.addExact(missing, Math.multiplyExact(2L, unchanged)), wordCount),
                    "coverage_completion_sparse_exact_tail");
            // The decision is read from values[depth - 1] and paired with the envelope and
            // coordinates at that same index.
            int parentSelected = values[depth - 1];
            LocalPlaceEnvelope parent = authority.envelopeAtDepth(depth - 1);
            int parentX = authority.candidateX(parentSelected);
            int parentZ = authority.candidateZ(parentSelected);
            int farthestDistance = maximumDistanceBySlice[depth - 1];
            int farthestIndex = farthestCellBySlice[depth - 1];
            int farthestX = 0;
            int farthestZ = 0;
            if (farthestIndex >= 0) {
                if (farthestIndex >= cellCount) {
                    throw new IllegalStateException("C3 fine sparse D6 farthest escaped its partial slice");
                }
                RegionalSettlementPlan.Point farthest = cells.get(farthestIndex).point();
                farthestX = farthest.x();
                farthestZ = farthest.z();
            } else if (covered != 0 || farthestDistance != -1) {
                throw new IllegalStateException("C3 fine sparse D6 reduction contradicted its U5 partition");
            }
            boolean needFarthest = covered == 0;
            // While cells stay uncovered, the witness must be the recorded farthest cell and lie
            // beyond 1500 blocks. The farthest cell is recomputed below only when nothing was
            // probed.
            if (!needFarthest && (farthestDistance <= 1500 || completionWitnessCell != farthestIndex)) {
                throw new IllegalStateException("C3 fine sparse D6 witness contradicted its U6 maximum");
            }
            int bestCeil = -1;
            int bestCell = -1;
            int bestX = 0;
            int bestZ = 0;
            int oldUncovered = 0;
            int nextUncovered = 0;
            // Masks the padding bits of the last word; e.g. 100 cells give 2 words and a tail of
            // 36, so only the low 36 bits of word 1 are valid.
            int validTail = cellCount & 63;
            for (int word = 0; word < wordCount; word++) {
                long valid = word == wordCount - 1 && validTail != 0 ? (1L << validTail) - 1L : -1L;
                long oldWord = uncoveredWordsBySlice[parentWordBase + word];
                long newWord = uncoveredWordsBySlice[wordBase + word];
                // The depth-6 uncovered set must be a subset of the depth-5 set, and neither may
                // set padding bits.
                if (((oldWord | newWord) & ~valid) != 0L || (newWord & ~oldWord) != 0L) {
                    throw new IllegalStateException("C3 fine sparse U5/U6 partition escaped its exact bitmaps");
                }
                long parentValid = oldWord & valid;
                long newValid = newWord & valid;
                oldUncovered = Math.addExact(oldUncovered, Long.bitCount(parentValid));
                nextUncovered = Math.addExact(nextUncovered, Long.bitCount(newValid));
                // Cells the prefix leaves uncovered: their full distance was set by the probes above.
                long uncovered = newValid;
                while (uncovered != 0L) {
                    int bit = Long.numberOfTrailingZeros(uncovered);
                    uncovered &= uncovered - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    int ceil = ceilDistance(minimumSquaredBySlice[fullBase + index]);
                    int x = cell.point().x();
                    int z = cell.point().z();
                    // Ties on the rounded-up distance go to the smaller x, then the smaller z, so
                    // the reported cell does not depend on iteration order.
                    if (ceil > bestCeil || ceil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = ceil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
                // Cells uncovered by the parent prefix but covered by the selected decision.
                long changedSelected = parentValid & ~newValid;
                while (changedSelected != 0L) {
                    int bit = Long.numberOfTrailingZeros(changedSelected);
                    changedSelected &= changedSelected - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    // Cells covered by the selected decision keep the depth-6 slice minimum
                    // already stored; only the candidate distance is combined here.
                    long sliceMinimum = minimumSquaredBySlice[sliceBase + index];
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (needFarthest) {
                        int distance = ceilDistance(sliceMinimum);
                        if (distance > farthestDistance || distance == farthestDistance
                                && (farthestIndex < 0 || x < farthestX || x == farthestX && z < farthestZ)) {
                            farthestDistance = distance;
                            farthestIndex = index;
                            farthestX = x;
                            farthestZ = z;
                        }
                    }
                    long squared = candidate.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ));
                    int fullCeil = ceilDistance(Math.min(sliceMinimum, squared));
                    if (fullCeil > bestCeil || fullCeil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = fullCeil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
                // Cells already covered by the parent prefix: extend their minimum with the selected decision.
                long alreadyCovered = valid & ~parentValid;
                while (alreadyCovered != 0L) {
                    int bit = Long.numberOfTrailingZeros(alreadyCovered);
                    alreadyCovered &= alreadyCovered - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    // Cells covered earlier get their depth-6 minimum from the parent minimum and
                    // the depth - 1 envelope, written into this slice before use.
                    long squared = parent.squaredDistanceTo(Math.subtractExact(cell.point().x(), parentX),
                            Math.subtractExact(cell.point().z(), parentZ));
                    long minimum = Math.min(minimumSquaredBySlice[parentBase + index], squared);
                    minimumSquaredBySlice[sliceBase + index] = minimum;
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (needFarthest) {
                        int distance = ceilDistance(minimum);
                        if (distance > farthestDistance || distance == farthestDistance
                                && (farthestIndex < 0 || x < farthestX || x == farthestX && z < farthestZ)) {
                            farthestDistance = distance;
                            farthestIndex = index;
                            farthestX = x;
                            farthestZ = z;
                        }
                    }
                    int fullCeil = ceilDistance(Math.min(minimum,
                            candidate.squaredDistanceTo(Math.subtractExact(cell.point().x(), candidateX),
                                    Math.subtractExact(cell.point().z(), candidateZ))));
                    if (fullCeil > bestCeil || fullCeil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = fullCeil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
            }
            // Publishes only when the recounted bitmaps match the cached count and the probes, a
            // witness exists exactly when something was probed, and the worst cell lies within
            // 1500 blocks.
            if (oldUncovered == cachedUncoveredCount && nextUncovered == covered
                    && (covered == 0) == (completionWitnessCell < 0) && farthestIndex >= 0 && bestCell >= 0
                    && bestCeil <= 1500) {
                // The result is built before any field changes. A failed check leaves
                // publishedDepth and the per-depth arrays untouched, though distance entries
                // written above stay written.
                C3Coverage coverage = new C3Coverage(bestCeil, cells.get(bestCell).point());
                maximumDistanceBySlice[depth - 1] = farthestDistance;
                farthestCellBySlice[depth - 1] = farthestIndex;
                candidateByDecision[depth - 1] = parentSelected;
                this.publishedDepth = depth;
                return coverage;
            }
            throw new IllegalStateException("C3 fine sparse exact completion contradicted its partition");
        }

        static C3Coverage completePreparedCoverageSliceExactly(List<UsableCell> cells, long[] parentDistances,
                int parentBase, long[] scratch, int scratchBase, long[] uncoveredWords, int wordBase, int words,
                int witnessCell, int witnessX, int witnessZ, LocalPlaceEnvelope candidate, int candidateX,
                int candidateZ, FineCspWorkCharger charger) {
            validateCoverageAuthority(cells, uncoveredWords, wordBase, words, candidate, charger);
            Objects.requireNonNull(parentDistances, "C3 fine parent coverage distances");
            Objects.requireNonNull(scratch, "C3 fine terminal coverage scratch");
            // Both the parent slice and the scratch slice must hold cells.size() entries from
            // their base, and the witness must be -1 or a cell index.
            if (parentBase < 0 || parentBase > parentDistances.length - cells.size()
                    || scratchBase < 0 || scratchBase > scratch.length - cells.size()
                    || witnessCell < -1 || witnessCell >= cells.size()) {
                throw new IllegalArgumentException("C3 fine exact completion escaped its parent slice");
            }
            int covered = 0;
            if (witnessCell >= 0) {
                charger.reserve(1L, "coverage_completion_probe");
                long squared = candidate.squaredDistanceTo(Math.subtractExact(witnessX, candidateX),
                        Math.subtractExact(witnessZ, candidateZ));
                if (squared > COVERAGE_RADIUS_SQUARED) {
                    return null;
                }
                // Probed distances go to scratch, so this method never writes the parent slice.
                scratch[scratchBase + witnessCell] = squared;
                covered = 1;
                for (int word = 0; word < words; word++) {
                    charger.reserve(1L, "coverage_completion_word");
                    long bits = uncoveredWords[wordBase + word];
                    while (bits != 0L) {
                        int bit = Long.numberOfTrailingZeros(bits);
                        bits &= bits - 1L;
                        int index = (word << 6) + bit;
                        if (index == witnessCell) {
                            continue;
                        }
                        if (index >= cells.size()) {
                            throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                        }
                        charger.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = cells.get(index);
                        squared = candidate.squaredDistanceTo(
                                Math.subtractExact(cell.point().x(), candidateX),
                                Math.subtractExact(cell.point().z(), candidateZ));
                        if (squared > COVERAGE_RADIUS_SQUARED) {
                            return null;
                        }
                        scratch[scratchBase + index] = squared;
                        covered = Math.incrementExact(covered);
                    }
                }
            }
            // Reserves one unit per cell not probed plus one per word; e.g. 100 cells, 4 probed
            // and 2 words reserve 98.
            charger.reserve(Math.addExact((long) Math.subtractExact(cells.size(), covered), (long) words),
                    "coverage_completion_exact_complement");
            int bestCeil = -1;
            int bestCell = -1;
            int bestX = 0;
            int bestZ = 0;
            int validTail = cells.size() & 63;
            for (int word = 0; word < words; word++) {
                long valid = word == words - 1 && validTail != 0 ? (1L << validTail) - 1L : -1L;
                // Cells probed above, including the witness.
                long probed = witnessCell < 0 ? 0L : uncoveredWords[wordBase + word] & valid;
                if (witnessCell >= 0 && word == witnessCell >>> 6) {
                    // The witness bit is added explicitly because the probe loop skipped it
                    // whether or not it sits in the bitmap.
                    probed |= 1L << (witnessCell & 63);
                }
                long pending = probed;
                while (pending != 0L) {
                    int bit = Long.numberOfTrailingZeros(pending);
                    pending &= pending - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    int ceil = ceilDistance(scratch[scratchBase + index]);
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (ceil > bestCeil || ceil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = ceil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
                // Remaining cells combine the parent distance with the candidate.
                long rest = valid & ~probed;
                while (rest != 0L) {
                    int bit = Long.numberOfTrailingZeros(rest);
                    rest &= rest - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    long squared = candidate.squaredDistanceTo(Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ));
                    // A cell's distance is the nearer of the parent prefix and the candidate,
                    // rounded up before the comparison with 1500.
                    int ceil = ceilDistance(Math.min(parentDistances[parentBase + index], squared));
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (ceil > bestCeil || ceil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = ceil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
            }
            if (bestCell >= 0 && bestCeil <= 1500) {
                return new C3Coverage(bestCeil, cells.get(bestCell).point());
            }
            throw new IllegalStateException("C3 fine exact completion contradicted its parent coverage slice");
        }

        /**
         * Runs the same checks as validateCoverageAuthority, and also requires the cell index to
         * lie inside the list.
         */
        private static void validateCoverageSlice(List<UsableCell> cells, long[] uncoveredWords, int wordBase,
                int words, int cell, LocalPlaceEnvelope candidate, FineCspWorkCharger charger) {
            validateCoverageAuthority(cells, uncoveredWords, wordBase, words, candidate, charger);
            if (cell >= 0 && cell < cells.size()) {
                return;
            }
            throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
        }

        /**
         * Accepts only a non-empty cell list, a word count of exactly ceil(cells / 64), and a word
         * window that fits inside the array.
         */
        private static void validateCoverageAuthority(List<UsableCell> cells, long[] uncoveredWords, int wordBase,
                int words, LocalPlaceEnvelope candidate, FineCspWorkCharger charger) {
            Objects.requireNonNull(cells, "C3 fine coverage cells");
            Objects.requireNonNull(uncoveredWords, "C3 fine uncovered coverage words");
            Objects.requireNonNull(candidate, "C3 fine coverage candidate envelope");
            Objects.requireNonNull(charger, "C3 fine coverage work authority");
            if (!cells.isEmpty() && words == wordCount(cells.size()) && wordBase >= 0
                    && wordBase <= uncoveredWords.length - words) {
                return;
            }
            throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
        }

        /**
         * This is a feasibility test only and writes no distances. The witness probe is not
         * charged, but each word and each other probe is.
         */
        private static boolean completesAfterWitnessProbe(List<UsableCell> cells, long[] uncoveredWords,
                int wordBase, int words, int witnessCell, int witnessX, int witnessZ, LocalPlaceEnvelope candidate,
                int candidateX, int candidateZ, FineCspWorkCharger charger) {
            if (candidate.squaredDistanceTo(Math.subtractExact(witnessX, candidateX),
                    Math.subtractExact(witnessZ, candidateZ)) > COVERAGE_RADIUS_SQUARED) {
                return false;
            }
            for (int word = 0; word < words; word++) {
                charger.reserve(1L, "coverage_completion_word");
                long bits = uncoveredWords[wordBase + word];
                while (bits != 0L) {
                    int bit = Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int index = (word << 6) + bit;
                    if (index == witnessCell) {
                        continue;
                    }
                    if (index >= cells.size()) {
                        throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                    }
                    charger.reserve(1L, "coverage_completion_probe");
                    UsableCell cell = cells.get(index);
                    if (candidate.squaredDistanceTo(Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ)) > COVERAGE_RADIUS_SQUARED) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Depth count is limited to 1..15. The model is a 512-byte base plus the long distance
         * slices, the long bitmap words and five int arrays of depthCount entries; e.g. 6 depths
         * of 100 cells model 600 longs, 12 longs and five arrays of 6 ints.
         */
        static long modeledBytes(int depthCount, int cellCount) {
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            return Math.addExact(
                    Math.addExact(
                            Math.addExact(
                                    512L,
                                    FinePrimaryDistanceCache.primitiveArrayBytes(Math.multiplyExact(depthCount, cellCount), Long.BYTES)
                            ),
                            FinePrimaryDistanceCache.primitiveArrayBytes(Math.multiplyExact(depthCount, wordCount(cellCount)), Long.BYTES)
                    ),
                    Math.multiplyExact(5L, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES))
            );
        }

        private static int wordCount(int cellCount) {
            if (cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage cell count");
            }
            // Rounds up to whole 64-bit words in long arithmetic, so Integer.MAX_VALUE cells does
            // not overflow before the shift; 64 cells give 1 word and 65 give 2.
            return Math.toIntExact(Math.addExact(cellCount, 63L) >>> 6);
        }

        int publishedDepth() {
            return publishedDepth;
        }
    }

    private static int[] fineTraderCandidateOrder(ZoneGrid grid, C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int traderIndex, RegionalSettlementPlan.Point point) {
        // Delegates with null as the last argument.
        return fineTraderCandidateOrder(grid, authority, traderIndex, point, null);
    }
}
