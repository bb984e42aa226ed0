package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;
    private final List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> fineWitnessUnaryReceipts;
    private final boolean exactSurfacePreflight;

    /**
     * Frozen, validated index of the fine 16-block candidates under a 256-block source grid.
     * Candidates are ordered by x then z and grouped into rows of equal x, with a support bitset
     * per ordinal.
     */
    static final class FineCandidateAuthority {
        private final int sourceGridStepBlocks;
        private final List<DynamicRegionalPlanner.UsableCell> sourceGridCells;
        private final RegionalSettlementPlan.Point sourcePreferredCapital;
        private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
        private final long[] pointKeys;
        private final int[] surfaceYs;
        private final int[] ownerCoverageIndexes;
        /**
         * Per-ordinal support as trimmed long words, so an array may be shorter than the candidate
         * count needs. Missing trailing words read as zero.
         */
        private final long[][] supportedWordsByOrdinal;
        private final int[] supportedCandidateCounts;
        private final int[] rowStarts;
        private final BitSet[] supportedRowsByOrdinal;

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedCandidatesByOrdinal) {
            this(sourceGrid, coverageCells, pointKeys, surfaceYs, ownerCoverageIndexes,
                    supportedCandidatesByOrdinal, null);
        }

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedCandidatesByOrdinal,
                FineSupportWorkBudget workBudget) {
            Objects.requireNonNull(sourceGrid, "C3 fine source grid");
            final int coverageSize = coverageCells == null ? 0 : coverageCells.size();
            final int candidateCount = pointKeys == null ? 0 : pointKeys.length;
            final int surfaceCount = surfaceYs == null ? 0 : surfaceYs.length;
            final int ownerCount = ownerCoverageIndexes == null ? 0 : ownerCoverageIndexes.length;
            final int supportedCount = supportedCandidatesByOrdinal == null
                    ? 0
                    : supportedCandidatesByOrdinal.length;
            // Production limits: 256-block source cells, at most 25 * 201 cells of coverage, at
            // most 256 candidates per cell, and at most 15 ordinals. The surface and owner arrays
            // must run parallel to the keys.
            if (sourceGrid.gridStepBlocks() != 256
                    || sourceGrid.cells().size() > 25 * 201
                    || coverageSize > 25 * 201
                    || candidateCount > 25 * 201 * 256
                    || candidateCount != surfaceCount
                    || candidateCount != ownerCount
                    || supportedCount > 15) {
                throw new IllegalArgumentException(
                        "C3 fine candidate authority exceeds its production bounds");
            }
            requireFineParentLattice(sourceGrid.cells());
            this.sourceGridStepBlocks = sourceGrid.gridStepBlocks();
            this.sourceGridCells = List.copyOf(sourceGrid.cells());
            this.sourcePreferredCapital = sourceGrid.preferredCapital();
            this.coverageCells = coverageCells == null ? List.of() : List.copyOf(coverageCells);
            this.pointKeys = pointKeys == null ? new long[0] : Arrays.copyOf(pointKeys, candidateCount);
            this.surfaceYs = surfaceYs == null ? new int[0] : Arrays.copyOf(surfaceYs, surfaceCount);
            this.ownerCoverageIndexes = ownerCoverageIndexes == null
                    ? new int[0]
                    : Arrays.copyOf(ownerCoverageIndexes, ownerCount);
            if (supportedCandidatesByOrdinal == null) {
                this.supportedWordsByOrdinal = new long[0][];
                this.supportedCandidateCounts = new int[0];
            } else {
                this.supportedWordsByOrdinal = new long[supportedCandidatesByOrdinal.length][];
                // The recorded work is ordinalCount + per ordinal (1 + words + 1), which equals
                // supportedCandidateCountBuildWork: 3 * ordinals + the sum of word counts. Keep
                // the two in step. A null budget is unbounded.
                final FineSupportWorkBudget frozenWork =
                        workBudget == null ? new FineSupportWorkBudget(Long.MAX_VALUE) : workBudget;
                frozenWork.record(supportedCandidatesByOrdinal.length);
                this.supportedCandidateCounts =
                        new int[supportedCandidatesByOrdinal.length];
                for (int ordinal = 0; ordinal < supportedCandidatesByOrdinal.length; ordinal++) {
                    final long[] words =
                            Objects.requireNonNull(
                                            supportedCandidatesByOrdinal[ordinal],
                                            "C3 fine ordinal support")
                                    .toLongArray();
                    this.supportedWordsByOrdinal[ordinal] = words;
                    frozenWork.record();
                    frozenWork.record(words.length);
                    int count = 0;
                    for (long word : words) {
                        count = Math.addExact(count, Long.bitCount(word));
                    }
                    frozenWork.record();
                    supportedCandidateCounts[ordinal] = count;
                }
            }
            // Coverage, candidates and ordinals each need at least seven entries. This also
            // guarantees a non-empty key array for the row build below.
            if (this.coverageCells.size() < 7
                    || this.pointKeys.length < 7
                    || this.supportedWordsByOrdinal.length < 7) {
                throw new IllegalArgumentException("invalid C3 fine candidate authority");
            }
            final HashSet<RegionalSettlementPlan.Point> seenCoverage = new HashSet<>();
            RegionalSettlementPlan.Point previousCoverage = null;
            int sourceCursor = 0;
            for (final DynamicRegionalPlanner.UsableCell cell : this.coverageCells) {
                final RegionalSettlementPlan.Point point = cell.point();
                if (!seenCoverage.add(point)
                        || (previousCoverage != null && comparePoints(previousCoverage, point) >= 0)) {
                    throw new IllegalArgumentException("C3 fine coverage authority is not canonical");
                }
                // The cursor only moves forward, so this is a linear merge. It relies on the
                // source grid cells being in the same x-then-z order. Each coverage cell must
                // equal a source cell exactly, not just share its point.
                while (sourceCursor < sourceGridCells.size()
                        && comparePoints(sourceGridCells.get(sourceCursor).point(), point) < 0) {
                    sourceCursor++;
                }
                if (sourceCursor >= sourceGridCells.size()
                        || !sourceGridCells.get(sourceCursor).equals(cell)) {
                    throw new IllegalArgumentException(
                            "C3 fine coverage escaped its source-grid evidence");
                }
                previousCoverage = point;
            }
            final BitSet ownedCoverage = new BitSet(this.coverageCells.size());
            for (int index = 0; index < this.pointKeys.length; index++) {
                final long key = this.pointKeys[index];
                final int owner = this.ownerCoverageIndexes[index];
                // The owner index is clamped only so this lookup cannot throw before the range
                // check below reports an out-of-range owner as IllegalArgumentException.
                final RegionalSettlementPlan.Point ownerCenter =
                        this.coverageCells.get(Math.max(0, Math.min(owner, this.coverageCells.size() - 1)))
                                .point();
                // Each candidate must sit on a 16-block lattice within 30,000,000 blocks of the
                // origin, and within its owner's cell from center-128 to center+112 on each axis.
                // That gives 16 positions per axis and at most 256 per owner, which is where the
                // 25 * 201 * 256 candidate bound comes from. Keys must also be strictly ascending,
                // so duplicates are rejected.
                if (Math.floorMod(keyX(key), 16) != 0
                        || Math.floorMod(keyZ(key), 16) != 0
                        || Math.abs((long) keyX(key)) > 30000000L
                        || Math.abs((long) keyZ(key)) > 30000000L
                        || owner < 0
                        || owner >= this.coverageCells.size()
                        || keyX(key) < ownerCenter.x() - 128L
                        || keyX(key) > ownerCenter.x() + 112L
                        || keyZ(key) < ownerCenter.z() - 128L
                        || keyZ(key) > ownerCenter.z() + 112L
                        || index > 0
                        && comparePointKeys(this.pointKeys[index - 1], key) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 fine candidates are not canonical 16-block points");
                }
                ownedCoverage.set(owner);
            }
            // Every coverage cell must own at least one candidate.
            if (ownedCoverage.cardinality() != this.coverageCells.size()) {
                throw new IllegalArgumentException(
                        "C3 fine candidate authority has an unrepresented 256-block owner");
            }
            for (final long[] words : this.supportedWordsByOrdinal) {
                // An empty word array means the ordinal supports no candidate, because toLongArray
                // trims zero words. A set bit at or past the candidate count would name a
                // candidate that does not exist.
                if (words.length == 0
                        || nextSetBit(words, this.pointKeys.length) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 fine ordinal support escaped its point authority");
                }
            }
            // Candidates are sorted by x then z, so each distinct x forms one row.
            int rowCountValue = 1;
            // Counting starts at 1 because at least seven candidates are guaranteed, so there is
            // always a first row.
            for (int index = 1; index < this.pointKeys.length; index++) {
                if (keyX(this.pointKeys[index - 1]) != keyX(this.pointKeys[index])) {
                    rowCountValue++;
                }
            }
            // rowStarts holds one start per row plus a sentinel equal to the candidate count. For
            // example, x values 0,0,16,16,16,32 give [0, 2, 5, 6].
            this.rowStarts = new int[rowCountValue + 1];
            int row = 0;
            this.rowStarts[0] = 0;
            for (int index = 1; index < this.pointKeys.length; index++) {
                if (keyX(this.pointKeys[index - 1]) != keyX(this.pointKeys[index])) {
                    this.rowStarts[++row] = index;
                }
            }
            this.rowStarts[rowCountValue] = this.pointKeys.length;
            this.supportedRowsByOrdinal = new BitSet[this.supportedWordsByOrdinal.length];
            for (int ordinal = 0; ordinal < this.supportedWordsByOrdinal.length; ordinal++) {
                final BitSet represented = new BitSet(rowCountValue);
                final long[] words = this.supportedWordsByOrdinal[ordinal];
                // Once a candidate marks its row, the search resumes at the next row's start, so
                // the rest of that row is skipped. The cost follows the number of supported rows,
                // not the number of supported candidates.
                for (int candidate = nextSetBit(words, 0), representedRow = 0;
                        candidate >= 0;
                        candidate = nextSetBit(words, this.rowStarts[representedRow + 1])) {
                    while (candidate >= this.rowStarts[representedRow + 1]) {
                        representedRow++;
                    }
                    represented.set(representedRow);
                }
                this.supportedRowsByOrdinal[ordinal] = represented;
            }
        }

        List<DynamicRegionalPlanner.UsableCell> coverageCells() {
            return coverageCells;
        }

        int candidateCount() {
            return pointKeys.length;
        }

        int supportedOrdinalCount() {
            return supportedWordsByOrdinal.length;
        }

        boolean supports(int ordinal, int candidateIndex) {
            requireOrdinalAndCandidate(ordinal, candidateIndex);
            final long[] words = supportedWordsByOrdinal[ordinal];
            // Support arrays are trimmed, so an index past the last stored word is unsupported
            // rather than out of bounds. The shift uses only the low six bits of the index.
            return candidateIndex >>> 6 < words.length
                    && (words[candidateIndex >>> 6] & (1L << candidateIndex)) != 0L;
        }

        BitSet supportedCandidates(int ordinal) {
            requireOrdinal(ordinal);
            // A new BitSet is built on each call from the stored words.
            return BitSet.valueOf(supportedWordsByOrdinal[ordinal]);
        }

        long supportedCandidateWord(int ordinal, int wordIndex) {
            requireOrdinal(ordinal);
            final int wordCount =
                    Math.toIntExact(Math.floorDiv(Math.addExact(pointKeys.length, 63L), 64L));
            // Valid word indexes follow the candidate count, not the trimmed array. For example,
            // 70 candidates allow words 0 and 1, and a trimmed word reads as 0.
            if (wordIndex < 0 || wordIndex >= wordCount) {
                throw new IllegalArgumentException(
                        "C3 fine support word escaped its authority");
            }
            final long[] words = supportedWordsByOrdinal[ordinal];
            return wordIndex < words.length ? words[wordIndex] : 0L;
        }

        int supportedCandidateCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedCandidateCounts[ordinal];
        }

        static long supportedCandidateCountModeledBytes(int ordinalCount) {
            if (ordinalCount < 0 || ordinalCount > 15) {
                throw new IllegalArgumentException(
                        "invalid C3 fine supported-count memory authority");
            }
            return FineForbiddenDeltaTable.primitiveArrayBytes(ordinalCount, Integer.BYTES);
        }

        static long supportedCandidateCountBuildWork(BitSet[] supportedCandidates) {
            Objects.requireNonNull(supportedCandidates, "C3 fine supported-count work authority");
            if (supportedCandidates.length > 15) {
                throw new IllegalArgumentException(
                        "invalid C3 fine supported-count work authority");
            }
            // This must match what the constructor records: one unit per ordinal up front, then
            // two per ordinal plus one per support word. For example, 7 ordinals with 20 words
            // each cost 21 + 140 = 161.
            long work = Math.multiplyExact(3L, (long) supportedCandidates.length);
            for (final BitSet supported : supportedCandidates) {
                work = Math.addExact(
                        work,
                        supportedCandidateCountWordCount(
                                Objects.requireNonNull(supported, "C3 fine supported-count partition")));
            }
            return work;
        }

        private static int supportedCandidateCountWordCount(BitSet supported) {
            // Ceiling division of the highest set bit + 1 by 64. This equals the length of
            // toLongArray, which drops trailing zero words. For example, highest bit 69 gives
            // length 70 and two words.
            return Math.toIntExact(Math.floorDiv(Math.addExact(supported.length(), 63L), 64L));
        }

        int rowCount() {
            return rowStarts.length - 1;
        }

        int supportedRowCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedRowsByOrdinal[ordinal].cardinality();
        }

        int nextSupportedRow(int ordinal, int fromRow) {
            requireOrdinal(ordinal);
            // fromRow may equal rowCount, in which case the result is -1.
            if (fromRow < 0 || fromRow > rowCount()) {
                throw new IllegalArgumentException(
                        "C3 fine support-row iteration escaped its authority");
            }
            return supportedRowsByOrdinal[ordinal].nextSetBit(fromRow);
        }

        int rowStartCandidate(int row) {
            requireRow(row);
            return rowStarts[row];
        }

        int rowEndCandidate(int row) {
            requireRow(row);
            return rowStarts[row + 1];
        }

        /**
         * Lower-bound binary search within one row. It returns the row's end index when every z in
         * the row is below the target. The probe runs once per halving step so callers can count
         * the work.
         */
        int firstCandidateAtOrAfterZ(
                int row,
                int z,
                Runnable searchProbe) {
            requireRow(row);
            Objects.requireNonNull(searchProbe, "C3 fine row split probe");
            int low = rowStarts[row];
            int high = rowStarts[row + 1];
            while (low < high) {
                searchProbe.run();
                final int middle = low + (high - low >>> 1);
                if (keyZ(pointKeys[middle]) < z) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        int nextSupportedCandidateInRow(int ordinal, int row, int fromCandidate) {
            requireOrdinal(ordinal);
            requireRow(row);
            // A starting point before the row is clamped to the row start. A start at or after the
            // row end yields -1.
            final int start = Math.max(rowStarts[row], fromCandidate);
            if (start >= rowStarts[row + 1]) {
                return -1;
            }
            final int candidate = nextSetBit(supportedWordsByOrdinal[ordinal], start);
            return candidate >= 0 && candidate < rowStarts[row + 1] ? candidate : -1;
        }

        int previousSupportedCandidateInRow(int ordinal, int row, int fromCandidate) {
            requireOrdinal(ordinal);
            requireRow(row);
            // A starting point past the row is clamped to its last candidate. A result before the
            // row start yields -1.
            final int end = Math.min(rowStarts[row + 1] - 1, fromCandidate);
            if (end < rowStarts[row]) {
                return -1;
            }
            final int candidate = previousSetBit(supportedWordsByOrdinal[ordinal], end);
            return candidate >= rowStarts[row] ? candidate : -1;
        }

        int nextSupportedCandidate(int ordinal, int fromCandidate) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length
                    || fromCandidate < 0 || fromCandidate > pointKeys.length) {
                throw new IllegalArgumentException(
                        "C3 fine support iteration escaped its authority");
            }
            return nextSetBit(supportedWordsByOrdinal[ordinal], fromCandidate);
        }

        int x(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyX(pointKeys[candidateIndex]);
        }

        int z(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyZ(pointKeys[candidateIndex]);
        }

        int surfaceY(int candidateIndex) {
            requireCandidate(candidateIndex);
            return surfaceYs[candidateIndex];
        }

        int ownerCoverageIndex(int candidateIndex) {
            requireCandidate(candidateIndex);
            return ownerCoverageIndexes[candidateIndex];
        }

        int indexOf(int x, int z) {
            return indexOf(x, z, () -> {});
        }

        /**
         * Binary search over the sorted keys. It returns -1 for a point that is not a candidate,
         * and the probe runs once per step.
         */
        int indexOf(int x, int z, Runnable searchProbe) {
            Objects.requireNonNull(searchProbe, "C3 fine candidate index probe");
            final long key = pointKey(x, z);
            int low = 0;
            int high = pointKeys.length - 1;
            while (low <= high) {
                searchProbe.run();
                final int middle = low + (high - low >>> 1);
                final int comparison = comparePointKeys(pointKeys[middle], key);
                if (comparison < 0) {
                    low = middle + 1;
                } else if (comparison > 0) {
                    high = middle - 1;
                } else {
                    return middle;
                }
            }
            return -1;
        }

        /**
         * Compares against the snapshot taken at construction: step, preferred capital and the
         * exact cell list.
         */
        boolean matchesSourceGrid(DynamicRegionalPlanner.ZoneGrid sourceGrid) {
            return sourceGrid != null
                    && sourceGrid.gridStepBlocks() == sourceGridStepBlocks
                    && sourceGrid.preferredCapital().equals(sourcePreferredCapital)
                    && sourceGrid.cells().equals(sourceGridCells);
        }

        private void requireOrdinalAndCandidate(int ordinal, int candidateIndex) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
            requireCandidate(candidateIndex);
        }

        private void requireCandidate(int candidateIndex) {
            if (candidateIndex < 0 || candidateIndex >= pointKeys.length) {
                throw new IllegalArgumentException("C3 fine candidate is outside its authority");
            }
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
        }

        /**
         * Word-array form of BitSet.nextSetBit. The mask -1L << fromIndex shifts by fromIndex mod
         * 64, which clears the bits below the start within its word.
         */
        private static int nextSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);
            }
            int wordIndex = fromIndex >>> 6;
            if (wordIndex >= words.length) {
                return -1;
            }
            long word = words[wordIndex] & (-1L << fromIndex);
            while (true) {
                if (word != 0) {
                    return Math.addExact(
                            Math.multiplyExact(wordIndex, 64), Long.numberOfTrailingZeros(word));
                }
                if (++wordIndex == words.length) {
                    return -1;
                }
                word = words[wordIndex];
            }
        }

        /**
         * Word-array form of BitSet.previousSetBit, so -1 is accepted and returns -1. A start past
         * the last stored word begins at the top bit of that word.
         */
        private static int previousSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                if (fromIndex == -1) {
                    return -1;
                }
                throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
            }
            if (words.length == 0) {
                return -1;
            }
            final int wordIndexInitial = fromIndex >>> 6;
            int wordIndex = Math.min(wordIndexInitial, words.length - 1);
            final int bitIndex = wordIndexInitial >= words.length ? 63 : fromIndex & 63;
            long word = words[wordIndex] & (bitIndex == 63 ? -1L : (1L << (bitIndex + 1)) - 1L);
            while (true) {
                if (word != 0) {
                    return Math.addExact(
                            Math.multiplyExact(wordIndex, 64), 63 - Long.numberOfLeadingZeros(word));
                }
                if (--wordIndex < 0) {
                    return -1;
                }
                word = words[wordIndex];
            }
        }

        private void requireRow(int row) {
            if (row < 0 || row >= rowCount()) {
                throw new IllegalArgumentException("C3 fine row is outside its authority");
            }
        }

        private static int comparePoints(
                RegionalSettlementPlan.Point left, RegionalSettlementPlan.Point right) {
            final int byX = Integer.compare(left.x(), right.x());
            return byX != 0 ? byX : Integer.compare(left.z(), right.z());
        }

    }

    public long worldSeed() {
        return worldSeed;
    }

    FineCandidateAuthority fineCandidateAuthority() {
        return fineCandidateAuthority;
    }

    boolean exactSurfacePreflight() {
        return exactSurfacePreflight;
    }

    /**
     * This is false when there is no fine authority or the point is not a candidate. An
     * out-of-range ordinal still throws.
     */
    boolean fineSupports(int ordinal, RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 fine support point");
        if (fineCandidateAuthority == null) {
            return false;
        }
        final int index = fineCandidateAuthority.indexOf(point.x(), point.z());
        return index >= 0 && fineCandidateAuthority.supports(ordinal, index);
    }

    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult fineWitnessUnaryReceipt(
            int ordinal, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(template, "C3 fine unary witness template");
        Objects.requireNonNull(point, "C3 fine unary witness anchor");
        // A receipt exists only for the first seven ordinals, for the very template instance held
        // here, and at that ordinal's coarse anchor. Anything else yields null.
        if (fineCandidateAuthority == null
                || ordinal < 0
                || ordinal >= 7
                || template != templates.get(ordinal)
                || !point.equals(coarseAnchors.get(ordinal))) {
            return null;
        }
        final GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                fineWitnessUnaryReceipts.get(ordinal);
        // The stored receipt must still match this zone, ordinal, template hash and anchor, and
        // must still be accepted. A mismatch throws instead of returning null.
        if (!receipt.matches(
                        zone,
                        ordinal,
                        template.evidence().templateHash(),
                        point)
                || !receipt.accepted()) {
            throw new IllegalStateException(
                    "C3 fine unary witness receipt drifted after publication");
        }
        return receipt;
    }

    public MacroZone zone() {
        return zone;
    }

    public String assetCatalogHash() {
        return assetCatalogHash;
    }

    public List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates() {
        return templates;
    }

    public int maximumSupportedTargetCount() {
        return templates.size();
    }

    public boolean hasCoarseSimulation() {
        return !coarseAnchors.isEmpty();
    }

    /**
     * This throws for a catalog without coarse anchors, not only for an ordinal out of range.
     */
    public RegionalSettlementPlan.Point coarseAnchor(int ordinal) {
        if (!hasCoarseSimulation()
                || ordinal < 0
                || ordinal >= coarseAnchors.size()) {
            throw new IllegalArgumentException(
                    "C3 catalog has no coarse anchor for ordinal");
        }
        return coarseAnchors.get(ordinal);
    }

    public boolean coarseUsable(RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 coarse A_usable point");
        // Replay-only catalogs have no coarse anchors, so membership cannot be answered and the
        // call throws.
        if (!hasCoarseSimulation()) {
            throw new IllegalStateException(
                    "replay-only C3 catalog has no coarse simulation");
        }
        return coarseUsablePoints.contains(point);
    }

    public int coarseUsablePointCount() {
        return coarseUsablePoints.size();
    }

    public C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(int ordinal) {
        if (ordinal < 0 || ordinal >= templates.size()) {
            throw new IllegalArgumentException(
                    "C3 local-place ordinal is outside its schedule");
        }
        return templates.get(ordinal);
    }

    /**
     * Re-establishes the exact frozen template behind a persisted Location.
     */
    public C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate replay(int ordinal,
            RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(location, "persisted C3 location");
        final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozen = template(ordinal);
        final C3LocalPlaceTemplatePlanner.TemplateIdentity identity = frozen.identity();
        // Every identity field must match, and the layout evidence, gateway and envelope must all
        // be present and equal to the frozen template's. A location missing any of them is
        // rejected.
        if (!location.id().equals(identity.locationId())
                || location.role() != identity.role()
                || location.traderRole() != identity.traderRole()
                || location.plotCount() != identity.plotCount()
                || location.localLayoutEvidence().isEmpty()
                || !location.localLayoutEvidence().orElseThrow().equals(frozen.evidence())
                || location.gateway().isEmpty()
                || !location.gateway().orElseThrow().equals(frozen.gateway())
                || location.localPlaceEnvelope().isEmpty()
                || !location.localPlaceEnvelope().orElseThrow().equals(frozen.envelope())) {
            throw new IllegalArgumentException(
                    "persisted C3 location differs from its template");
        }
        return frozen;
    }

    public static RegionalSettlementPlan.LocationRole role(int ordinal) {
        return C3RegionalRoleSchedule.role(ordinal);
    }

    public static long squaredMinimumDistance(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
            RegionalSettlementPlan.Point firstAnchor,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
            RegionalSettlementPlan.Point secondAnchor) {
        Objects.requireNonNull(first, "first C3 local-place template");
        Objects.requireNonNull(firstAnchor, "first C3 local-place anchor");
        Objects.requireNonNull(second, "second C3 local-place template");
        Objects.requireNonNull(secondAnchor, "second C3 local-place anchor");
        // Both envelopes are placed at their anchors before the squared distance is measured.
        return first.envelope().at(firstAnchor.x(), firstAnchor.z())
                .squaredMinimumDistanceTo(second.envelope()
                        .at(secondAnchor.x(), secondAnchor.z()));
    }

    private static String requireHash(String hash) {
        // Exactly 64 lowercase hex characters. Uppercase is rejected.
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("C3 local-place asset hash is invalid");
        }
        return hash;
    }

}
