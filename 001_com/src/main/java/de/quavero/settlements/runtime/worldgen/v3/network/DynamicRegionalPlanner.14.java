package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selected, int depth);

        long selectedPrefixRevision(int[] selected, int depth);
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            Objects.requireNonNull(point, "analytical cell point");
            // 30,000,000 blocks is the world border on either axis.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is allowed for both clearance and score.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

    /**
     * Tie-break order for farthest cells, comparing x first and then z.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER = Comparator
            .comparingInt(RegionalSettlementPlan.Point::x).thenComparingInt(RegionalSettlementPlan.Point::z);

    static final class FineStaticGeometryDomains {
        private record DirectIndexShape(int minimumXUnit, int xSpanUnits, int rowCount, int latticeEntries) {
            private DirectIndexShape {
                if (xSpanUnits < 1 || rowCount < 1 || latticeEntries < 1) {
                    throw new IllegalArgumentException("invalid fine geometry direct index shape");
                }
            }
        }

        static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                long byteLimit) {
            return directIndexModeledBytesIfFit(candidates, byteLimit, null);
        }

        static OptionalMemoryPlan optionalMemoryPlan(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                long budgetBudgetBytes,
                long requestedCoverageMemoBytes,
                boolean directCandidateIndexEnabled,
                FineCspWorkCharger work) {
            Objects.requireNonNull(candidates, "fine optional-memory candidate authority");
            Objects.requireNonNull(work, "fine optional-memory work authority");
            if (budgetBudgetBytes < 0L || requestedCoverageMemoBytes < 0L) {
                throw new IllegalArgumentException("negative fine optional-memory authority");
            }
            // The coverage memo is granted in full or not at all. With a budget of 1000, a request
            // of 400 leaves 600 for the direct index, while a request of 1200 gets 0 and leaves
            // all 1000.
            long coverageMemoBytes = requestedCoverageMemoBytes <= budgetBudgetBytes
                    ? requestedCoverageMemoBytes
                    : 0L;
            // This cannot overflow, since both values are non-negative and coverageMemoBytes never
            // exceeds the budget.
            long remainingBytes = Math.subtractExact(budgetBudgetBytes, coverageMemoBytes);
            // The direct index is sized only against what the coverage memo left over.
            long directIndexBytes = directCandidateIndexEnabled
                    ? directIndexModeledBytesIfFit(
                    candidates,
                    remainingBytes,
                    work)
                    : 0L;
            return new OptionalMemoryPlan(coverageMemoBytes, directIndexBytes);
        }

        /**
         * Returns the exact modeled size when it is at most byteLimit, otherwise 0, so 0 means the
         * index gets no memory. A null charger skips work charging.
         */
        private static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                long byteLimit,
                FineCspWorkCharger work) {
            if (byteLimit < 0L) {
                throw new IllegalArgumentException("negative fine geometry direct index byte authority");
            }
            // Overflow while sizing counts as not fitting and yields 0. The IllegalStateException
            // for rows off the 16-block grid is not caught.
            try {
                long exactBytes = directIndexModeledBytes(directIndexShape(candidates, work));
                return exactBytes <= byteLimit ? exactBytes : 0L;
            } catch (ArithmeticException overflow) {
                return 0L;
            }
        }

        private static DirectIndexShape directIndexShape(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                FineCspWorkCharger work) {
            Objects.requireNonNull(candidates, "fine geometry direct index authority");
            int rowCount = candidates.rowCount();
            int firstRowStart = candidates.rowStartCandidate(0);
            // The x extent is read only from the first candidate of the first row and the last
            // candidate of the last row.
            int lastCandidate = candidates.rowEndCandidate(rowCount - 1) - 1;
            // floorDiv keeps negative coordinates in the right 16-block unit, so x = -1 gives unit
            // -1, not 0. For example, x from -16 to 48 gives units -1 through 3, a span of 5.
            int minimumXUnit = Math.floorDiv(candidates.x(firstRowStart), 16);
            int xSpanUnits = Math.toIntExact(Math.addExact(Math.subtractExact(
                    Math.floorDiv(candidates.x(lastCandidate), 16),
                    (long) minimumXUnit), 1L));
            long latticeEntries = 0L;
            for (int row = 0; row < rowCount; row++) {
                if (work != null) {
                    // One unit is charged per row, and only when a charger is supplied. The
                    // two-argument sizing entry points pass none.
                    work.reserve(1L, "geometry_domain_index_shape_probe");
                }
                int rowStart = candidates.rowStartCandidate(row);
                int rowEnd = candidates.rowEndCandidate(row);
                // Each row must be non-empty, start on the 16-block grid in x and z, and end on it
                // in z. Only those candidates are checked.
                if (rowStart >= rowEnd
                        || Math.floorMod(candidates.x(rowStart), 16) != 0
                        || Math.floorMod(candidates.z(rowStart), 16) != 0
                        || Math.floorMod(candidates.z(rowEnd - 1), 16) != 0) {
                    throw new IllegalStateException("fine geometry direct index escaped its 16-block rows");
                }
                // Each row contributes its inclusive z span in 16-block units. For example, z 32
                // to 96 gives units 2 to 6, which is 5 entries.
                int minimumZUnit = Math.floorDiv(candidates.z(rowStart), 16);
                int maximumZUnit = Math.floorDiv(candidates.z(rowEnd - 1), 16);
                latticeEntries = Math.addExact(latticeEntries, Math.addExact(Math.subtractExact(
                        maximumZUnit, (long) minimumZUnit), 1L));
            }
            return new DirectIndexShape(
                    minimumXUnit, xSpanUnits, rowCount, Math.toIntExact(latticeEntries));
        }

        static long directIndexModeledBytes(C3LocalPlaceCatalog.FineCandidateAuthority candidates) {
            return directIndexModeledBytes(directIndexShape(candidates, null));
        }

        /**
         * Models four int arrays: one entry per x unit, one per row, one of rowCount + 1, and one
         * per lattice entry.
         */
        private static long directIndexModeledBytes(DirectIndexShape shape) {
            return Math.addExact(Math.addExact(Math.addExact(
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.xSpanUnits(), Integer.BYTES),
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.rowCount(), Integer.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.rowCount() + 1, Integer.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.latticeEntries(), Integer.BYTES));
        }

        /**
         * A 0 in either field means that structure gets no memory.
         */
        record OptionalMemoryPlan(long coverageMemoBytes, long directIndexBytes) {
            OptionalMemoryPlan {
                if (coverageMemoBytes < 0L || directIndexBytes < 0L) {
                    throw new IllegalArgumentException("negative fine optional-memory selection");
                }
            }
        }

        /**
         * candidateCount must be 1 to 62. The model is 512 fixed bytes plus int arrays over
         * candidate-times-branching states and candidate pairs, two long arrays over candidate
         * pairs, four int arrays, one byte array and three long arrays per candidate. The int
         * products throw ArithmeticException instead of wrapping.
         */
        static long modeledBytes(int candidateCount, int branchingLimit) {
            if (candidateCount < 1 || candidateCount > 62 || branchingLimit < 1) {
                throw new IllegalArgumentException("invalid fine static-geometry modeled authority");
            }
            int stateCount = Math.multiplyExact(candidateCount, branchingLimit);
            int rankPairs = Math.multiplyExact(candidateCount, candidateCount);
            long lcpSlots = Math.multiplyExact(4L, FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Integer.BYTES));
            long result = Math.addExact(512L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(stateCount, Integer.BYTES));
            result = Math.addExact(result, FinePrimaryDistanceCache.primitiveArrayBytes(rankPairs, Integer.BYTES));
            result = Math.addExact(result, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(rankPairs, Long.BYTES)));
            result = Math.addExact(result, lcpSlots);
            result = Math.addExact(result, FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Byte.BYTES));
            return Math.addExact(result, Math.multiplyExact(3L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Long.BYTES)));
        }

        private static long packPoint(int x, int z) {
            return ((long) x << 32) | (z & 0xFFFF_FFFFL);
        }

        private static int unpackPointX(long point) {
            return (int) (point >> 32);
        }

        private static int unpackPointZ(long point) {
            return (int) point;
        }

        private static long squaredDistanceToPackedPoint(int x, int z, long point) {
            long dx = x - (long) unpackPointX(point);
            long dz = z - (long) unpackPointZ(point);
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

    }

    static final class FineCoveragePrefixMemo {
        /**
         * 1500 squared is 2,250,000, and a cell is uncovered exactly when its minimum squared
         * distance exceeds this.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1500L, 1500);
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int SPARSE_COMPLETION_BASE_PREFIX_DEPTH = 5;

        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private int[] queryCandidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        /**
         * Counts the leading candidateByDecision entries that prefix matching may trust.
         */
        private int publishedDepth;
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        /**
         * -1 means there is no completion witness cell.
         */
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        // Prefix whose evaluation last failed; the adjacent prefix handoff requires it.
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        FineCoveragePrefixMemo(int depthCount, int cellCount) {
            // depthCount must be 1 to 15 with at least one cell. The slice arrays are sized
            // depthCount times cellCount with overflow checked.
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            this.depthCount = depthCount;
            this.cellCount = cellCount;
            this.wordCount = wordCount(cellCount);
            // Per-depth data live in flat arrays with slice index depth - 1. With cellCount 100,
            // depth 2 cell 7 sits at index 107.
            this.minimumSquaredBySlice = new long[Math.multiplyExact(depthCount, cellCount)];
            this.uncoveredWordsBySlice = new long[Math.multiplyExact(depthCount, wordCount)];
            this.candidateByDecision = new int[depthCount];
            this.queryCandidateByDecision = new int[depthCount];
            this.maximumDistanceBySlice = new int[depthCount];
            this.farthestCellBySlice = new int[depthCount];
        }

        void prepareCompletionPrefixForTest(int[] state, int depth, long revision) {
            // Uses a charger that records nothing.
            prepareCompletionPrefixForTest(state, depth, revision, (units, reason) -> {
            });
        }

        void prepareCompletionPrefixForTest(int[] state, int depth, long revision, FineCspWorkCharger work) {
            // depth must stay below depthCount, and revision must be at least 1. The reset paths
            // store 0 as the revision.
            if (state == null || state.length < depth || depth < 1 || depth >= depthCount || revision < 1L) {
                throw new IllegalArgumentException("invalid C3 fine coverage test prefix");
            }
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            work.reserve(1L, "coverage_completion_witness_prepare");
            // The same prefix is installed as both published and query scratch. The witness and
            // cached uncovered count are cleared so nothing from an earlier prefix carries over.
            System.arraycopy(state, 0, candidateByDecision, 0, depth);
            publishedDepth = depth;
            System.arraycopy(state, 0, queryCandidateByDecision, 0, depth);
            queryScratchPrefixDepth = depth;
            queryScratchPrefixRevision = revision;
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            cachedUncoveredPrefixDepth = 0;
            cachedUncoveredCount = 0;
            completionPrefixDepth = depth;
            completionPrefixRevision = revision;
        }

        void rotateScratchForTest() {
            // Only the scratch tags are cleared, so the scratch candidates stay in place but no
            // longer match.
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
        }

        boolean completionPrefixHitForTest(int depth, long revision, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            work.reserve(1L, "coverage_memo_revision_probe");
            return completionPrefixMatches(depth, revision);
        }

        void invalidateCompletionPrefixForTest(int depth, int index) {
            invalidateCompletionPrefixBeforeUpdate(depth, index);
        }

        // Installs a validated depth-5 base prefix with its minimum distances and
        // uncovered bitmap, resetting all other memo state.
        void prepareSparseBasePrefixForTest(
                List<UsableCell> coverageCells,
                int[] rootDecisions,
                long[] minimumSquaredByCell,
                long[] uncoveredWords) {
            // depthCount must be at least 7, leaving decisions beyond the depth-5 base.
            if (depthCount <= SPARSE_COMPLETION_BASE_PREFIX_DEPTH + 1
                    || coverageCells == null
                    || coverageCells.size() != cellCount
                    || rootDecisions == null
                    || rootDecisions.length < SPARSE_COMPLETION_BASE_PREFIX_DEPTH
                    || minimumSquaredByCell == null
                    || minimumSquaredByCell.length != cellCount
                    || uncoveredWords == null
                    || uncoveredWords.length != wordCount) {
                throw new IllegalArgumentException("invalid C3 fine sparse D5 test authority");
            }
            int tailBits = cellCount & 63;
            int uncoveredCount = 0;
            int maximumDistance = -1;
            int farthestCell = -1;
            RegionalSettlementPlan.Point farthest = null;
            // All inputs are validated before any field is written, so a rejected call leaves the
            // memo unchanged.
            for (int word = 0; word < wordCount; word++) {
                // Bits above cellCount in the last word must be zero, or the count would include
                // padding. With cellCount 70, tailBits is 6 and the last word may use only mask
                // 0x3F.
                long allowed = word == wordCount - 1 && tailBits != 0
                        ? (1L << tailBits) - 1L
                        : -1L;
                if ((uncoveredWords[word] & ~allowed) != 0L) {
                    throw new IllegalArgumentException("C3 fine sparse D5 test bitmap exposes padding bits");
                }
                uncoveredCount = Math.addExact(uncoveredCount, Long.bitCount(uncoveredWords[word]));
            }
            for (int cell = 0; cell < cellCount; cell++) {
                long minimumSquared = minimumSquaredByCell[cell];
                boolean uncovered = (uncoveredWords[cell >>> 6] & (1L << (cell & 63))) != 0L;
                // A cell's bit must be set exactly when its minimum squared distance exceeds the
                // coverage radius squared.
                if (minimumSquared < 0L
                        || uncovered != (minimumSquared > COVERAGE_RADIUS_SQUARED)) {
                    throw new IllegalArgumentException("C3 fine sparse D5 test minimum contradicts its bitmap");
                }
                RegionalSettlementPlan.Point point = coverageCells.get(cell).point();
                int distance = ceilDistance(minimumSquared);
                // Ties on rounded-up distance go to the smallest point by x then z, so the chosen
                // cell does not depend on cell order.
                if (distance > maximumDistance || (distance == maximumDistance
                        && (farthest == null || POINT_ORDER.compare(point, farthest) < 0))) {
                    maximumDistance = distance;
                    farthestCell = cell;
                    farthest = point;
                }
            }
            // Every slice other than depth 5 is reset to sentinels: Long.MIN_VALUE for minima, and
            // -1 for candidates, distances and cells.
            Arrays.fill(minimumSquaredBySlice, Long.MIN_VALUE);
            Arrays.fill(uncoveredWordsBySlice, 0L);
            Arrays.fill(candidateByDecision, -1);
            Arrays.fill(queryCandidateByDecision, -1);
            Arrays.fill(maximumDistanceBySlice, -1);
            Arrays.fill(farthestCellBySlice, -1);
            int slice = SPARSE_COMPLETION_BASE_PREFIX_DEPTH - 1;
            System.arraycopy(minimumSquaredByCell, 0, minimumSquaredBySlice,
                    slice * cellCount, cellCount);
            System.arraycopy(uncoveredWords, 0, uncoveredWordsBySlice,
                    slice * wordCount, wordCount);
            System.arraycopy(rootDecisions, 0, candidateByDecision, 0,
                    SPARSE_COMPLETION_BASE_PREFIX_DEPTH);
            maximumDistanceBySlice[slice] = maximumDistance;
            farthestCellBySlice[slice] = farthestCell;
            completionPrefixDepth = 0;
            completionPrefixRevision = 0L;
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            failurePrefixDepth = 0;
            failurePrefixRevision = 0L;
            cachedUncoveredCount = uncoveredCount;
            cachedUncoveredPrefixDepth = SPARSE_COMPLETION_BASE_PREFIX_DEPTH;
            publishedDepth = SPARSE_COMPLETION_BASE_PREFIX_DEPTH;
        }

        // Invalidates the completion prefix and the cached uncovered count together.
        void invalidateCoverageStateForTest(int decision, int depth) {
            invalidateCompletionPrefixBeforeUpdate(decision, depth);
            invalidateCachedUncoveredBeforeUpdate(depth);
        }

        int publishedDepthForTest() {
            return publishedDepth;
        }

        int cachedUncoveredPrefixDepthForTest() {
            return cachedUncoveredPrefixDepth;
        }

        int cachedUncoveredCountForTest() {
            return cachedUncoveredCount;
        }

        long minimumSquaredForTest(int depth, int cell) {
            if (depth < 1 || depth > depthCount || cell < 0 || cell >= cellCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test cell");
            }
            return minimumSquaredBySlice[((depth - 1) * cellCount) + cell];
        }

        long uncoveredWordForTest(int depth, int word) {
            if (depth < 1 || depth > depthCount || word < 0 || word >= wordCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test word");
            }
            return uncoveredWordsBySlice[((depth - 1) * wordCount) + word];
        }

        /**
         * Decision accessors are 0-based, while the slice accessors above take a 1-based depth.
         */
        int candidateForTest(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test decision");
            }
            return candidateByDecision[depth];
        }

        int queryCandidateForTest(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine query test decision");
            }
            return queryCandidateByDecision[depth];
        }

        int maximumDistanceForTest(int depth) {
            if (depth < 1 || depth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return maximumDistanceBySlice[depth - 1];
        }

        int farthestCellForTest(int depth) {
            if (depth < 1 || depth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return farthestCellBySlice[depth - 1];
        }

        /**
         * This short form queries with revision 0.
         */
        private C3Coverage evaluate(FineCspProductionSearch fine, int[] state, int depth, FineCspWorkCharger work) {
            return evaluate(fine, state, depth, 0L, work);
        }

        private C3Coverage evaluate(
                FineCspProductionSearch fine,
                int[] state,
                int depth,
                long queryRevision,
                FineCspWorkCharger work
        ) {
            Objects.requireNonNull(fine, "C3 fine coverage memo search");
            Objects.requireNonNull(state, "C3 fine coverage selected values");
            Objects.requireNonNull(work, "C3 fine coverage work authority");
            // The search's cell list must have exactly cellCount entries so the slice offsets line
            // up.
            if (depth < 1 || depth > depthCount || fine.coverageCells.size() != cellCount
                    || queryRevision < 0L) {
                throw new IllegalArgumentException("C3 fine coverage memo query escaped authority");
            }
            int foundBoundary = probeQueryPrefix(fine, state, depth, work);
            return evaluatePreparedQuery(fine, state, depth, foundBoundary,
                    queryRevision, work);
        }

        int probeQueryPrefix(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                FineCspWorkCharger work
        ) {
            if (depth < 1 || depth > depthCount) {
                throw new IllegalArgumentException("C3 fine coverage probe escaped its prefix authority");
            }
            int boundary = 0;
            // Every slice up to depth is charged and placement-checked, even past the first
            // mismatch, so this probe always costs depth work units.
            for (int slice = 0; slice < depth; slice++) {
                work.reserve(1L, "coverage_memo_prefix_probe");
                fine.requireExactPlacement(state, slice);
                int candidate = state[slice];
                // The boundary grows only while every earlier slice matched, so one mismatch
                // freezes it. For example, published [4, 9, 2] against state [4, 7, 2] gives 1,
                // not 2.
                if (slice == boundary && slice < publishedDepth
                        && candidateByDecision[slice] == candidate) {
                    boundary++;
                }
            }
            return boundary;
        }

        int probeAdjacentQueryPrefix(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                int cachedDepth,
                FineCspWorkCharger work
        ) {
            Objects.requireNonNull(fine, "C3 fine adjacent coverage authority");
            Objects.requireNonNull(state, "C3 fine adjacent coverage selected values");
            Objects.requireNonNull(work, "C3 fine adjacent coverage work authority");
            if (depth <= 2 || depth > depthCount || cachedDepth != depth - 1) {
                throw new IllegalArgumentException("C3 fine adjacent coverage handoff escaped its prefix authority");
            }
            // The flat charge of 2 is taken before the failed-prefix check, so a handoff rejected
            // with IllegalStateException has still been charged.
            work.reserve(2L, "coverage_memo_adjacent_prefix_handoff");
            // The handoff needs a retained failure at this same depth with a revision of at least
            // 1. The published prefix must also be at least as long as the cached one.
            if (failurePrefixDepth != depth || failurePrefixRevision < 1L
                    || publishedDepth < cachedDepth) {
                throw new IllegalStateException("C3 fine adjacent coverage handoff lost its failed-prefix authority");
            }
            int index = depth - 1;
            fine.requireExactPlacement(state, index);
            int candidate = state[index];
            // Only the last decision is compared, because the first depth - 1 are taken as matched
            // by the caller's cachedDepth. A hit returns depth and a miss returns cachedDepth.
            return publishedDepth >= depth
                    && candidateByDecision[index] == candidate
                    ? depth
                    : cachedDepth;
        }

        long probeCompletionPrefixRevision(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                int cachedDepth,
                FineCspWorkCharger work
        ) {
            Objects.requireNonNull(fine, "C3 fine completion revision authority");
            Objects.requireNonNull(state, "C3 fine completion revision selected values");
            Objects.requireNonNull(work, "C3 fine completion revision work authority");
            // cachedDepth may range from -1 up to depth.
            if (depth < 1 || depth > depthCount || cachedDepth < -1 || cachedDepth > depth) {
                throw new IllegalArgumentException("C3 fine completion revision escaped its prefix authority");
            }
            // A fully cached prefix takes its revision from the retained failure and charges no
            // work. Otherwise one unit is charged and the authority is asked.
            if (cachedDepth == depth) {
                return requireRetainedFailurePrefixRevision(depth);
            }
            work.reserve(1L, "coverage_memo_revision_probe");
            return fine.selectedPrefixRevision(state, depth);
        }

        int probeQueryPrefixAfterRevisionMiss(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                int cachedDepth,
                FineCspWorkCharger work
        ) {
            // A query exactly one decision past the cache uses the fixed-cost adjacent handoff.
            // Anything else pays the full per-slice probe, including depth 2 with cachedDepth 1.
            return depth > 2 && cachedDepth == depth - 1
                    ? probeAdjacentQueryPrefix(fine, state, depth, cachedDepth, work)
                    : probeQueryPrefix(fine, state, depth, work);
        }

    }

}
