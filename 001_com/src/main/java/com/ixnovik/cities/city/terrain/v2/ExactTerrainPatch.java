/*
 * Holds per-cell substrate and fluid facts for a set of terrain columns, where each column covers
 * a sorted list of merged half-open Y intervals. The patch is bound by SHA-256 roots to a source
 * descriptor and to a read-closure root. Coverage normalizes and budgets the requested intervals.
 * The package-private constructors then snapshot the caller's facts into ColumnData, which stores
 * one CellFacts per covered Y and finds a cell by binary search over intervals plus an offset
 * table. combine stitches the patches captured for each partition of a read closure into one
 * patch, and project cuts a patch down to a smaller closure, reusing column data where the
 * intervals match. The root is either hashed over every column and cell, or derived from partition
 * and captured roots for patches combined from several partitions and for their projections.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Provisional exact substrate evidence over per-column Y intervals.
 *
 * <p>Substrate and fluid kind may each be unknown. A fully unknown cell is represented by
 * one shared value.</p>
 */
public final class ExactTerrainPatch {
    /**
     * Column budget for the public Coverage constructor, and the cap on entries copied by
     * snapshotColumns.
     */
    private static final int MAX_COLUMNS = 131072;
    /**
     * Distinct-chunk budget for the public Coverage constructor.
     */
    private static final int MAX_CHUNKS = 512;
    /**
     * Upper bound on intervals per column in normalizeIntervals. It is checked against both the
     * reported size and the number actually iterated.
     */
    private static final int MAX_INTERVALS_PER_COLUMN = 8 * 1024 * 1024;
    /**
     * Budget on the total of cellCount over every merged interval of a public Coverage.
     */
    private static final long MAX_CELLS = 8388608L;
    /**
     * x and z must lie in the inclusive range from -30,000,000 to 30,000,000. Y is never checked
     * against this value.
     */
    public static final int MAX_BLOCK_COORDINATE = 30_000_000;

    private final ExactTerrainSourceDescriptor sourceDescriptor;
    /**
     * Cached descriptor root, read once in the constructor and fed into canonicalRoot.
     */
    private final String sourceDescriptorRootSha256;
    /**
     * Root of the read closure this patch answers. The constructor throws unless it equals
     * ExactTerrainReadClosure.canonicalRoot for this descriptor and coverage.
     */
    private final String readClosureRootSha256;
    private final Coverage coverage;
    /**
     * Unmodifiable map whose key set equals coverage's columns, and each ColumnData holds exactly
     * that column's coverage intervals, as snapshotTrustedColumns enforces.
     */
    private final NavigableMap<ColumnPosition, ColumnData> columns;
    /**
     * True when the root came from partitionedRoot or projectionRoot instead of a full content
     * hash. project reads it to keep chaining structural roots.
     */
    private final boolean structurallyRooted;
    /** Fixed-format SHA-256 root of this patch. */
    private final String rootSha256;

    /**
     * Only one value exists; status() returns it and its name is hashed into canonicalRoot.
     */
    public enum Status {
        PROVISIONAL_NON_AUTHORIZING
    }

    public enum CoverageState {
        COVERED,
        OUTSIDE_COVERAGE
    }

    /**
     * UNKNOWN marks a substrate that is not known. Each name is hashed per cell, so renaming a
     * constant changes every content root.
     */
    public enum Substrate {
        UNKNOWN,
        AIR,
        SOLID,
        BEARING,
        UNSUITABLE
    }

    /**
     * An unknown fluid is not a member here; CellFacts represents it as an empty Optional, so NONE
     * means a known absence of fluid.
     */
    public enum FluidKind {
        NONE,
        WATER,
        LAVA,
        OTHER
    }

    /**
     * Record equality compares both components, so any value built with substrate UNKNOWN and an
     * empty fluid equals unknown(), not only the shared instance.
     */
    public record CellFacts(Substrate substrate, Optional<FluidKind> fluidKind) {
        /**
         * Shared instance returned by unknown() and carried by every outside-coverage QueryResult.
         */
        private static final CellFacts UNKNOWN = new CellFacts(Substrate.UNKNOWN, Optional.empty());

        /**
         * Rejects a null substrate or a null Optional; an unknown fluid must be passed as
         * Optional.empty().
         */
        public CellFacts {
            substrate = Objects.requireNonNull(substrate, "substrate");
            fluidKind = Objects.requireNonNull(fluidKind, "fluidKind")
                    .map(value -> Objects.requireNonNull(value, "fluid kind"));
        }

        /**
         * Convenience form for a known fluid; a null fluid throws instead of being read as
         * unknown.
         */
        public CellFacts(Substrate substrate, FluidKind fluidKind) {
            this(substrate, Optional.of(Objects.requireNonNull(fluidKind, "fluidKind")));
        }

        public static CellFacts unknown() {
            return UNKNOWN;
        }

        /**
         * Requires both parts, so for example (SOLID, empty) is substrate-known but not known.
         */
        public boolean isKnown() {
            return substrate != Substrate.UNKNOWN && fluidKind.isPresent();
        }

        public boolean isSubstrateKnown() {
            return substrate != Substrate.UNKNOWN;
        }

        public boolean isFluidKnown() {
            return fluidKind.isPresent();
        }
    }

    /** Query result. Outside-coverage results carry only the fully-unknown fact. */
    public record QueryResult(CoverageState coverageState, CellFacts facts) {
        /**
         * Single shared outside result, so outside lookups allocate nothing.
         */
        private static final QueryResult OUTSIDE = new QueryResult(
                CoverageState.OUTSIDE_COVERAGE,
                CellFacts.unknown());

        /**
         * OUTSIDE_COVERAGE may only carry facts equal to unknown(), whereas COVERED accepts any
         * facts, including partly or fully unknown ones.
         */
        public QueryResult {
            coverageState = Objects.requireNonNull(coverageState, "coverageState");
            facts = Objects.requireNonNull(facts, "facts");
            if (coverageState == CoverageState.OUTSIDE_COVERAGE
                    && !facts.equals(CellFacts.unknown())) {
                throw new IllegalArgumentException("Outside-coverage query published a fact");
            }
        }

        public boolean withinCoverage() {
            return coverageState == CoverageState.COVERED;
        }

        /**
         * Known only when the cell is covered and both its substrate and fluid are known.
         */
        public boolean isKnown() {
            return withinCoverage() && facts.isKnown();
        }

        private static QueryResult outside() {
            return OUTSIDE;
        }
    }

    /**
     * Construction throws for x or z outside the world bound, so lookups from raw coordinates call
     * validCoordinate first and return an empty or outside result instead of throwing.
     */
    public record ColumnPosition(int x, int z) implements Comparable<ColumnPosition> {
        public ColumnPosition {
            if (!validCoordinate(x) || !validCoordinate(z)) {
                throw new IllegalArgumentException("Exact terrain column is outside world bounds");
            }
        }

        /**
         * floorDiv rounds toward negative infinity: x 15 gives chunk 0, x -1 and x -16 give chunk
         * -1, and x -17 gives -2. Plain division would put x -1 in chunk 0.
         */
        public ChunkPosition chunk() {
            return new ChunkPosition(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }

        /**
         * Orders by x, then z. This is the TreeMap key order, which fixes the column order hashed
         * by canonicalRoot.
         */
        @Override
        public int compareTo(ColumnPosition other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /**
     * Carries no bounds check; in this code its values come from ColumnPosition.chunk().
     */
    public record ChunkPosition(int x, int z) implements Comparable<ChunkPosition> {
        @Override
        public int compareTo(ChunkPosition other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /** Non-empty half-open `[minimumY, maximumYExclusive)` vertical interval. */
    public record YInterval(int minimumY, int maximumYExclusive) implements Comparable<YInterval> {
        /**
         * Rejects equal or reversed bounds, so every interval holds at least one cell; for example
         * (5, 5) throws.
         */
        public YInterval {
            if (minimumY >= maximumYExclusive) {
                throw new IllegalArgumentException("Exact terrain Y interval is empty or reversed");
            }
        }

        /**
         * Computed in long because the span can exceed int: the interval from Integer.MIN_VALUE to
         * Integer.MAX_VALUE holds 2^32 - 1 cells.
         */
        public long cellCount() {
            return (long) maximumYExclusive - minimumY;
        }

        /**
         * Half-open: the interval [0, 4) contains 0 through 3 but not 4.
         */
        public boolean contains(int y) {
            return y >= minimumY && y < maximumYExclusive;
        }

        /**
         * Orders by start, then by exclusive end. normalizeIntervals sorts with this order so its
         * merge pass sees intervals in start order.
         */
        @Override
        public int compareTo(YInterval other) {
            int byMinimum = Integer.compare(minimumY, other.minimumY);
            return byMinimum == 0 ? Integer.compare(maximumYExclusive, other.maximumYExclusive) : byMinimum;
        }
    }

    /** Canonical disjoint vertical coverage, snapshotted within column, chunk and cell budgets. */
    public static final class Coverage {
        /**
         * Unmodifiable map; each list comes from normalizeIntervals and is therefore immutable,
         * sorted, and free of overlapping or touching intervals.
         */
        private final NavigableMap<ColumnPosition, List<YInterval>> intervalsByColumn;
        /**
         * Distinct chunks of the covered columns, counted against the chunk budget.
         */
        private final NavigableSet<ChunkPosition> chunks;
        /**
         * Sum of cellCount over every merged interval, accumulated with overflow checks.
         */
        private final long cellCount;

        /**
         * Applies the standard MAX_CELLS, MAX_CHUNKS and MAX_COLUMNS budgets.
         */
        public Coverage(Map<ColumnPosition, ? extends List<YInterval>> intervalsByColumn) {
            this(
                    intervalsByColumn,
                    MAX_CELLS,
                    MAX_CHUNKS,
                    MAX_COLUMNS);
        }

        /**
         * Same validation as the public constructor, but with the larger-scale limits exposed by
         * ExactTerrainReadClosure for partitioned capture.
         */
        static Coverage partitioned(Map<ColumnPosition, ? extends List<YInterval>> intervalsByColumn) {
            return new Coverage(
                    intervalsByColumn,
                    ExactTerrainReadClosure.MAX_PARTITIONED_CELLS,
                    ExactTerrainReadClosure.MAX_PARTITIONED_CHUNKS,
                    ExactTerrainReadClosure.MAX_PARTITIONED_COLUMNS);
        }

        /**
         * First checks that each budget is at least 1 and no larger than the matching
         * ExactTerrainReadClosure partitioned maximum, then snapshots the input.
         */
        private Coverage(
                Map<ColumnPosition, ? extends List<YInterval>> intervalsByColumn,
                long maximumCellCount,
                int maximumChunkCount,
                int maximumColumnCount) {
            Objects.requireNonNull(intervalsByColumn, "intervalsByColumn");
            if (maximumCellCount < 1L
                    || maximumCellCount > ExactTerrainReadClosure.MAX_PARTITIONED_CELLS
                    || maximumChunkCount < 1
                    || maximumChunkCount > ExactTerrainReadClosure.MAX_PARTITIONED_CHUNKS
                    || maximumColumnCount < 1
                    || maximumColumnCount > ExactTerrainReadClosure.MAX_PARTITIONED_COLUMNS) {
                throw new IllegalArgumentException("Exact terrain coverage budget is invalid");
            }
            // The size is read before iterating; an empty map is rejected, so every Coverage has
            // at least one column.
            int expectedColumnCount = intervalsByColumn.size();
            if (expectedColumnCount < 1 || expectedColumnCount > maximumColumnCount) {
                throw new IllegalArgumentException("Exact terrain coverage column budget exceeded");
            }
            TreeMap<ColumnPosition, List<YInterval>> copy = new TreeMap<>();
            TreeSet<ChunkPosition> chunks = new TreeSet<>();
            long cells = 0L;
            for (Map.Entry<ColumnPosition, ? extends List<YInterval>> entry : intervalsByColumn.entrySet()) {
                // Stops as soon as iteration yields more entries than the budget allows, even if
                // size() reported fewer.
                if (copy.size() >= maximumColumnCount) {
                    throw new IllegalArgumentException("Actual exact terrain column budget exceeded");
                }
                Map.Entry<ColumnPosition, ? extends List<YInterval>> capturedEntry =
                        Objects.requireNonNull(entry, "coverage entry");
                ColumnPosition column = Objects.requireNonNull(
                        capturedEntry.getKey(),
                        "coverage column");
                // Normalization merges overlaps before cells are counted, so each Y is counted
                // once: [0,10) and [5,15) become [0,15), which is 15 cells rather than 20.
                List<YInterval> normalized = normalizeIntervals(capturedEntry.getValue());
                // Rejects an input whose iteration yields the same column twice.
                if (copy.putIfAbsent(column, normalized) != null) {
                    throw new IllegalArgumentException("Duplicate exact terrain coverage column");
                }
                chunks.add(column.chunk());
                for (YInterval interval : normalized) {
                    // addExact throws ArithmeticException on long overflow. The budget is checked
                    // after each interval, so the loop stops as soon as the total passes it.
                    cells = Math.addExact(cells, interval.cellCount());
                    if (cells > maximumCellCount) {
                        throw new IllegalArgumentException("Exact terrain coverage cell budget exceeded");
                    }
                }
            }
            // Catches an input whose iterated entry count differs from the size read before the
            // loop.
            if (copy.size() != expectedColumnCount) {
                throw new IllegalArgumentException("Coverage input changed during snapshot");
            }
            // Chunks are collected across all columns, so their budget can only be checked after
            // the loop.
            if (chunks.size() > maximumChunkCount) {
                throw new IllegalArgumentException("Exact terrain coverage chunk budget exceeded");
            }
            this.intervalsByColumn = Collections.unmodifiableNavigableMap(copy);
            this.chunks = Collections.unmodifiableNavigableSet(chunks);
            this.cellCount = cells;
        }

        public Map<ColumnPosition, List<YInterval>> intervalsByColumn() {
            return intervalsByColumn;
        }

        /**
         * Returns an empty list instead of throwing for out-of-bounds coordinates or uncovered
         * columns.
         */
        public List<YInterval> intervalsAt(int x, int z) {
            if (!validCoordinate(x) || !validCoordinate(z)) {
                return List.of();
            }
            return intervalsByColumn.getOrDefault(new ColumnPosition(x, z), List.of());
        }

        /**
         * Relies on sorted intervals to stop early. With [0,4) and [10,12), y = 6 misses the first
         * interval, then lies below 10, so the scan returns false without going further.
         */
        public boolean contains(int x, int y, int z) {
            for (YInterval interval : intervalsAt(x, z)) {
                if (interval.contains(y)) {
                    return true;
                }
                if (y < interval.minimumY()) {
                    return false;
                }
            }
            return false;
        }

        public NavigableSet<ChunkPosition> chunks() {
            return chunks;
        }

        public int chunkCount() {
            return chunks.size();
        }

        public int columnCount() {
            return intervalsByColumn.size();
        }

        public long cellCount() {
            return cellCount;
        }

        /**
         * Equality and hash use only the interval map, since chunks and cellCount derive from it.
         * combine and project compare coverages through this method.
         */
        @Override
        public boolean equals(Object other) {
            return this == other
                    || other instanceof Coverage coverage
                    && intervalsByColumn.equals(coverage.intervalsByColumn);
        }

        @Override
        public int hashCode() {
            return intervalsByColumn.hashCode();
        }

        @Override
        public String toString() {
            return intervalsByColumn.toString();
        }
    }

    /**
     * Stores the facts of one column: cells holds one entry per covered Y in interval-then-Y
     * order, and intervalOffsets[i] is the index in cells of interval i's first Y.
     */
    private static final class ColumnData {
        private final List<YInterval> intervals;
        private final List<CellFacts> cells;
        private final int[] intervalOffsets;

        /**
         * For intervals [0,3) and [10,12), the offsets are {0, 3} and exactly 5 facts are
         * required. Any other count throws.
         */
        private ColumnData(List<YInterval> intervals, List<CellFacts> cells) {
            // query's binary search depends on this list being sorted and disjoint, as
            // normalizeIntervals produces; this constructor does not re-normalize it.
            this.intervals = List.copyOf(intervals);
            Objects.requireNonNull(cells, "column cells");
            long expected = 0L;
            intervalOffsets = new int[intervals.size()];
            for (int index = 0; index < intervals.size(); index++) {
                // toIntExact throws if an interval's starting offset would not fit an int index.
                intervalOffsets[index] = Math.toIntExact(expected);
                expected = Math.addExact(expected, intervals.get(index).cellCount());
            }
            int expectedCellCount = cells.size();
            if (expected != expectedCellCount) {
                throw new IllegalArgumentException("Column facts do not exactly cover its Y intervals");
            }
            ArrayList<CellFacts> snapshot = new ArrayList<>(expectedCellCount);
            for (CellFacts cell : cells) {
                // Stops copying as soon as the facts list yields more entries than the intervals
                // cover.
                if (snapshot.size() >= expected) {
                    throw new IllegalArgumentException("Actual column facts exceed Y coverage");
                }
                snapshot.add(Objects.requireNonNull(cell, "cell facts"));
            }
            // Final check that iteration yielded exactly the count read earlier, which also
            // matches the interval total.
            if (snapshot.size() != expectedCellCount || snapshot.size() != expected) {
                throw new IllegalArgumentException("Column facts changed during snapshot");
            }
            this.cells = List.copyOf(snapshot);
        }

        /**
         * Binary search over interval starts, returning null when y lies in a gap or beyond every
         * interval. With intervals [0,3) and [10,12) and offsets {0,3}, y = 11 moves past index 0,
         * matches index 1, and returns cells[3 + 1].
         */
        private CellFacts query(int y) {
            int low = 0;
            int high = intervals.size() - 1;
            while (low <= high) {
                // The unsigned shift gives the midpoint without the sign error that low + high
                // could cause on int overflow.
                int mid = (low + high) >>> 1;
                YInterval interval = intervals.get(mid);
                if (y < interval.minimumY()) {
                    high = mid - 1;
                } else if (y < interval.maximumYExclusive()) {
                    int index = Math.addExact(intervalOffsets[mid], y - interval.minimumY());
                    return cells.get(index);
                } else {
                    low = mid + 1;
                }
            }
            return null;
        }

        /**
         * Returns the immutable list built in the constructor, so callers cannot alter the stored
         * facts.
         */
        private List<CellFacts> cells() {
            return cells;
        }
    }

    /**
     * Derives the read-closure root from the descriptor and coverage, so the binding check in the
     * private constructor holds by construction.
     */
    ExactTerrainPatch(
            ExactTerrainSourceDescriptor sourceDescriptor,
            Coverage coverage,
            Map<ColumnPosition, ? extends List<CellFacts>> factsByColumn) {
        this(
                sourceDescriptor,
                ExactTerrainReadClosure.canonicalRoot(sourceDescriptor, coverage),
                coverage,
                factsByColumn);
    }

    /**
     * Takes an explicit closure root, which the private constructor compares against the canonical
     * one. The facts map is snapshotted and checked against coverage before that happens.
     */
    ExactTerrainPatch(
            ExactTerrainSourceDescriptor sourceDescriptor,
            String readClosureRootSha256,
            Coverage coverage,
            Map<ColumnPosition, ? extends List<CellFacts>> factsByColumn) {
        this(
                sourceDescriptor,
                readClosureRootSha256,
                coverage,
                snapshotColumns(coverage, factsByColumn),
                TrustedColumns.INSTANCE,
                null);
    }

    /**
     * A null structuralRootSha256 selects a full content hash; a non-null one must be 64 lowercase
     * hex characters and becomes the root as given.
     */
    private ExactTerrainPatch(
            ExactTerrainSourceDescriptor sourceDescriptor,
            String readClosureRootSha256,
            Coverage coverage,
            NavigableMap<ColumnPosition, ColumnData> columns,
            TrustedColumns trusted,
            String structuralRootSha256) {
        // The single-value TrustedColumns token must be passed; a null token throws.
        Objects.requireNonNull(trusted, "trusted exact terrain columns");
        this.sourceDescriptor = Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
        this.sourceDescriptorRootSha256 = sourceDescriptor.canonicalRootSha256();
        this.coverage = Objects.requireNonNull(coverage, "coverage");
        this.readClosureRootSha256 = Objects.requireNonNull(
                readClosureRootSha256,
                "readClosureRootSha256");
        // Ties the supplied closure root to this exact descriptor and coverage; any mismatch
        // throws.
        if (!readClosureRootSha256.equals(
                ExactTerrainReadClosure.canonicalRoot(sourceDescriptor, coverage))) {
            throw new IllegalArgumentException("Patch read-closure root binding differs");
        }
        // Every interval must lie within the descriptor's vertical range before any facts are
        // stored.
        validateVerticalCoverage(sourceDescriptor, coverage);
        // Re-checks the column key set and each column's intervals against coverage, including for
        // maps assembled by combine and project.
        this.columns = snapshotTrustedColumns(coverage, columns);
        this.structurallyRooted = structuralRootSha256 != null;
        // canonicalRoot reads columns and the other fields, so it must run after they have been
        // assigned.
        this.rootSha256 = structuralRootSha256 == null
                ? canonicalRoot()
                : requireRoot(
                        structuralRootSha256,
                        "structural exact terrain patch");
    }

    /**
     * Patches must arrive in the same order as closure.capturePartitions(); patch i is matched
     * against partition i by source descriptor, read-closure root and coverage. Their columns are
     * then merged, with overlap rejected, and the union must cover the closure's columns.
     */
    static ExactTerrainPatch combine(
            ExactTerrainReadClosure closure,
            List<ExactTerrainPatch> patches) {
        Objects.requireNonNull(closure, "logical exact terrain closure");
        Objects.requireNonNull(patches, "physical exact terrain patches");
        List<ExactTerrainReadClosure> partitions = closure.capturePartitions();
        if (patches.size() != partitions.size()) {
            throw new IllegalArgumentException(
                    "Exact terrain patch count differs from the capture partition plan");
        }

        TreeMap<ColumnPosition, ColumnData> columns = new TreeMap<>();
        for (int index = 0; index < partitions.size(); index++) {
            ExactTerrainReadClosure partition = partitions.get(index);
            ExactTerrainPatch patch = Objects.requireNonNull(
                    patches.get(index),
                    "physical exact terrain patch");
            // Any mismatch in descriptor, closure root or coverage with its partition rejects the
            // whole combination.
            if (!patch.sourceDescriptor().equals(closure.sourceDescriptor())
                    || !patch.readClosureRootSha256().equals(partition.rootSha256())
                    || !patch.coverage().equals(partition.coverage())) {
                throw new IllegalArgumentException(
                        "Exact terrain patch differs from its capture partition");
            }
            for (Map.Entry<ColumnPosition, ColumnData> column : patch.columns.entrySet()) {
                if (columns.putIfAbsent(column.getKey(), column.getValue()) != null) {
                    throw new IllegalArgumentException(
                            "Exact terrain capture partitions overlap");
                }
            }
        }
        // Only column keys are compared here; each column's intervals are checked against the
        // closure coverage by snapshotTrustedColumns when the combined patch is built.
        if (!columns.navigableKeySet().equals(closure.coverage().intervalsByColumn().keySet())) {
            throw new IllegalArgumentException(
                    "Exact terrain capture partitions do not cover the logical closure");
        }
        // With one partition, its patch is returned unchanged and keeps its own root; no
        // partitioned root is derived.
        if (partitions.size() == 1) {
            return patches.getFirst();
        }
        // The root is derived from partition and patch roots by partitionedRoot, so the merged
        // cells are not rehashed.
        return new ExactTerrainPatch(
                closure.sourceDescriptor(),
                closure.rootSha256(),
                closure.coverage(),
                columns,
                TrustedColumns.INSTANCE,
                partitionedRoot(closure, partitions, patches));
    }

    /**
     * Requires an equal source descriptor and a target coverage inside this patch's coverage,
     * interval by interval. When both the coverage and the closure root already match, it returns
     * this patch.
     */
    ExactTerrainPatch project(ExactTerrainReadClosure target) {
        Objects.requireNonNull(target, "target exact terrain closure");
        if (!sourceDescriptor.equals(target.sourceDescriptor())) {
            throw new IllegalArgumentException("Exact terrain projection source descriptor differs");
        }
        Coverage targetCoverage = target.coverage();
        requireSubset(targetCoverage, coverage);
        if (targetCoverage.equals(coverage) && target.rootSha256().equals(readClosureRootSha256)) {
            return this;
        }

        TreeMap<ColumnPosition, ColumnData> projected = new TreeMap<>();
        for (Map.Entry<ColumnPosition, List<YInterval>> requested
                : targetCoverage.intervalsByColumn().entrySet()) {
            ColumnData source = Objects.requireNonNull(
                    columns.get(requested.getKey()),
                    "captured exact terrain column");
            // A column whose requested intervals equal the captured ones reuses the existing
            // ColumnData without copying.
            if (source.intervals.equals(requested.getValue())) {
                projected.put(requested.getKey(), source);
                continue;
            }
            // Otherwise the column is rebuilt with one fact per requested Y. toIntExact throws if
            // that count exceeds int.
            int cellCount = Math.toIntExact(requested.getValue().stream()
                    .mapToLong(YInterval::cellCount)
                    .sum());
            ArrayList<CellFacts> cells = new ArrayList<>(cellCount);
            for (YInterval interval : requested.getValue()) {
                for (int y = interval.minimumY(); y < interval.maximumYExclusive(); y++) {
                    CellFacts facts = source.query(y);
                    // requireSubset has already placed every requested interval inside one
                    // captured interval, so a null here signals a broken state rather than bad
                    // input.
                    if (facts == null) {
                        throw new IllegalStateException(
                                "Validated exact terrain projection omitted captured facts");
                    }
                    cells.add(facts);
                }
            }
            projected.put(
                    requested.getKey(),
                    new ColumnData(requested.getValue(), cells));
        }
        // A structurally rooted source yields a projectionRoot chained from its own root;
        // otherwise null is passed and the projection is rooted by a full content hash.
        return new ExactTerrainPatch(
                target.sourceDescriptor(),
                target.rootSha256(),
                targetCoverage,
                projected,
                TrustedColumns.INSTANCE,
                structurallyRooted ? projectionRoot(rootSha256, target) : null);
    }

    public ExactTerrainSourceDescriptor sourceDescriptor() {
        return sourceDescriptor;
    }

    public String sourceDescriptorRootSha256() {
        return sourceDescriptorRootSha256;
    }

    public String readClosureRootSha256() {
        return readClosureRootSha256;
    }

    public String dimensionId() {
        return sourceDescriptor.dimensionId();
    }

    public Coverage coverage() {
        return coverage;
    }

    /**
     * Returns the shared outside result for out-of-bounds x or z, an uncovered column, or a y
     * outside every interval. y has no separate range check; it simply goes to the binary search.
     * A covered cell may still carry unknown facts.
     */
    public QueryResult query(int x, int y, int z) {
        if (!validCoordinate(x) || !validCoordinate(z)) {
            return QueryResult.outside();
        }
        ColumnData column = columns.get(new ColumnPosition(x, z));
        if (column == null) {
            return QueryResult.outside();
        }
        CellFacts facts = column.query(y);
        return facts == null ? QueryResult.outside() : new QueryResult(CoverageState.COVERED, facts);
    }

    /**
     * Returns the column's facts in interval-then-Y order, without their Y values; the matching
     * intervals come from coverage().intervalsAt. Yields an empty list for uncovered or
     * out-of-bounds columns.
     */
    public List<CellFacts> columnFacts(int x, int z) {
        if (!validCoordinate(x) || !validCoordinate(z)) {
            return List.of();
        }
        ColumnData column = columns.get(new ColumnPosition(x, z));
        return column == null ? List.of() : column.cells();
    }

    public Status status() {
        return Status.PROVISIONAL_NON_AUTHORIZING;
    }

    /** Always false: the patch is never runtime-eligible. */
    public boolean runtimeEligible() {
        return false;
    }

    /** Always false: the facts never authorize materialization. */
    public boolean authorizesMaterialization() {
        return false;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Same value as rootSha256(), whichever way it was produced.
     */
    public String canonicalRootSha256() {
        return rootSha256;
    }

    boolean structurallyRooted() {
        return structurallyRooted;
    }

    /**
     * Copies the facts map with null, duplicate and size-change checks, and requires its key set
     * to equal the coverage columns. It then builds each ColumnData from the coverage's merged
     * intervals, which checks that the cell counts match.
     */
    private static NavigableMap<ColumnPosition, ColumnData> snapshotColumns(
            Coverage coverage,
            Map<ColumnPosition, ? extends List<CellFacts>> factsByColumn) {
        Objects.requireNonNull(factsByColumn, "factsByColumn");
        int expectedColumnCount = factsByColumn.size();
        if (expectedColumnCount != coverage.columnCount()) {
            throw new IllegalArgumentException("Patch facts do not exactly match coverage columns");
        }
        TreeMap<ColumnPosition, List<CellFacts>> panelColumns = new TreeMap<>();
        for (Map.Entry<ColumnPosition, ? extends List<CellFacts>> entry : factsByColumn.entrySet()) {
            // Caps the copy at MAX_COLUMNS entries, independent of the coverage's own budget.
            if (panelColumns.size() >= MAX_COLUMNS) {
                throw new IllegalArgumentException("Actual patch column budget exceeded");
            }
            Map.Entry<ColumnPosition, ? extends List<CellFacts>> capturedEntry =
                    Objects.requireNonNull(entry, "patch column entry");
            ColumnPosition column = Objects.requireNonNull(
                    capturedEntry.getKey(),
                    "patch column position");
            List<CellFacts> cells = Objects.requireNonNull(
                    capturedEntry.getValue(),
                    "patch column cells");
            if (panelColumns.putIfAbsent(column, cells) != null) {
                throw new IllegalArgumentException("Duplicate patch facts column");
            }
        }
        if (panelColumns.size() != expectedColumnCount) {
            throw new IllegalArgumentException("Patch facts changed during snapshot");
        }
        // Key-set equality rejects both extra columns and missing ones.
        if (!panelColumns.navigableKeySet().equals(coverage.intervalsByColumn.navigableKeySet())) {
            throw new IllegalArgumentException("Patch facts contain uncovered columns");
        }
        TreeMap<ColumnPosition, ColumnData> result = new TreeMap<>();
        for (Map.Entry<ColumnPosition, List<YInterval>> coveredColumn : coverage.intervalsByColumn.entrySet()) {
            ColumnPosition column = coveredColumn.getKey();
            List<CellFacts> columnFacts = panelColumns.get(column);
            if (columnFacts == null) {
                throw new IllegalArgumentException("Patch omits a covered column");
            }
            // Facts must be sized to the merged intervals: a coverage given [0,4) and [2,6) holds
            // [0,6), so its column needs 6 facts in Y order.
            result.put(column, new ColumnData(coveredColumn.getValue(), columnFacts));
        }
        return Collections.unmodifiableNavigableMap(result);
    }

    /**
     * Copies an already-built column map with null and duplicate checks, then requires the same
     * columns as coverage and identical interval lists for each. The ColumnData instances
     * themselves are shared, not copied.
     */
    private static NavigableMap<ColumnPosition, ColumnData> snapshotTrustedColumns(
            Coverage coverage,
            Map<ColumnPosition, ColumnData> columns) {
        Objects.requireNonNull(columns, "trusted exact terrain columns");
        TreeMap<ColumnPosition, ColumnData> snapshot = new TreeMap<>();
        for (Map.Entry<ColumnPosition, ColumnData> entry : columns.entrySet()) {
            if (snapshot.putIfAbsent(
                    Objects.requireNonNull(
                            entry.getKey(),
                            "trusted exact terrain column position"),
                    Objects.requireNonNull(
                            entry.getValue(),
                            "trusted exact terrain column")) != null) {
                throw new IllegalArgumentException("Duplicate trusted exact terrain column");
            }
        }
        if (!snapshot.navigableKeySet().equals(coverage.intervalsByColumn.navigableKeySet())) {
            throw new IllegalArgumentException(
                    "Trusted exact terrain columns differ from coverage");
        }
        for (Map.Entry<ColumnPosition, List<YInterval>> requested
                : coverage.intervalsByColumn.entrySet()) {
            // Record list equality compares the intervals by value, so a reused ColumnData passes
            // only if its intervals exactly match the target coverage.
            if (!snapshot.get(requested.getKey()).intervals.equals(requested.getValue())) {
                throw new IllegalArgumentException(
                        "Trusted exact terrain column intervals differ from coverage");
            }
        }
        return Collections.unmodifiableNavigableMap(snapshot);
    }

    /**
     * Walks both sorted interval lists with one forward index, skipping captured intervals that
     * end at or before the requested start; the next captured interval must then contain the whole
     * requested one. Because captured intervals are merged and never touch, a requested interval
     * cannot legitimately span two of them. With captured [0,10) and [20,30), [5,8) passes, while
     * [8,22) throws because [0,10) ends before 22.
     */
    private static void requireSubset(Coverage target, Coverage captured) {
        for (Map.Entry<ColumnPosition, List<YInterval>> entry
                : target.intervalsByColumn().entrySet()) {
            // An uncovered column yields an empty list, so the index check below throws for it.
            List<YInterval> capturedIntervals = captured.intervalsAt(
                    entry.getKey().x(),
                    entry.getKey().z());
            int index = 0;
            for (YInterval requested : entry.getValue()) {
                while (index < capturedIntervals.size()
                        && capturedIntervals.get(index).maximumYExclusive()
                        <= requested.minimumY()) {
                    index++;
                }
                if (index >= capturedIntervals.size()) {
                    throw new IllegalArgumentException(
                            "Exact terrain projection exceeds captured coverage");
                }
                YInterval provider = capturedIntervals.get(index);
                if (provider.minimumY() > requested.minimumY()
                        || provider.maximumYExclusive() < requested.maximumYExclusive()) {
                    throw new IllegalArgumentException(
                            "Exact terrain projection exceeds captured coverage");
                }
            }
        }
    }

    /**
     * Throws if any interval starts below the descriptor's minimumY or ends past its
     * maximumYExclusive.
     */
    private static void validateVerticalCoverage(
            ExactTerrainSourceDescriptor sourceDescriptor,
            Coverage coverage) {
        for (List<YInterval> intervals : coverage.intervalsByColumn.values()) {
            for (YInterval interval : intervals) {
                if (interval.minimumY() < sourceDescriptor.minimumY()
                        || interval.maximumYExclusive() > sourceDescriptor.maximumYExclusive()) {
                    throw new IllegalArgumentException(
                            "Exact terrain coverage exceeds the source vertical domain");
                }
            }
        }
    }

    /**
     * Hashes a fixed tag, the descriptor and closure roots, the status name and the three coverage
     * counts, then each column in key order with its x, z, interval bounds and cell count. Each
     * cell contributes its substrate name, a presence marker, and the fluid name only when
     * present. The result is lowercase hex, which matches the format requireRoot accepts.
     */
    private String canonicalRoot() {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-patch:v2");
        ExactTerrainSourceDescriptor.put(digest, sourceDescriptorRootSha256);
        ExactTerrainSourceDescriptor.put(digest, readClosureRootSha256);
        ExactTerrainSourceDescriptor.put(digest, status().name());
        ExactTerrainSourceDescriptor.put(digest, coverage.columnCount());
        ExactTerrainSourceDescriptor.put(digest, coverage.chunkCount());
        ExactTerrainSourceDescriptor.put(digest, coverage.cellCount());
        for (Map.Entry<ColumnPosition, List<YInterval>> coveredColumn : coverage.intervalsByColumn.entrySet()) {
            ColumnPosition column = coveredColumn.getKey();
            List<YInterval> intervals = coveredColumn.getValue();
            ExactTerrainSourceDescriptor.put(digest, column.x());
            ExactTerrainSourceDescriptor.put(digest, column.z());
            ExactTerrainSourceDescriptor.put(digest, intervals.size());
            for (YInterval interval : intervals) {
                ExactTerrainSourceDescriptor.put(digest, interval.minimumY());
                ExactTerrainSourceDescriptor.put(digest, interval.maximumYExclusive());
            }
            // Column facts are fetched by the coverage key, relying on the constructor having
            // matched the two key sets.
            List<CellFacts> columnFacts = columns.get(column).cells();
            ExactTerrainSourceDescriptor.put(digest, columnFacts.size());
            for (CellFacts facts : columnFacts) {
                ExactTerrainSourceDescriptor.put(digest, facts.substrate().name());
                // Writing the presence marker first means a known and an unknown fluid produce
                // different input sequences even though the fluid name is written only for the
                // known case.
                ExactTerrainSourceDescriptor.put(digest, facts.fluidKind().isPresent() ? "KNOWN" : "UNKNOWN");
                facts.fluidKind().ifPresent(fluid ->
                        ExactTerrainSourceDescriptor.put(digest, fluid.name()));
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Hashes a fixed tag, the closure's descriptor and closure roots, the partition count, and
     * then each index with its partition root and patch root. A different patch order or count
     * therefore gives a different root. It reads both lists by index, so they must be the same
     * length, as combine checks first.
     */
    private static String partitionedRoot(
            ExactTerrainReadClosure closure,
            List<ExactTerrainReadClosure> partitions,
            List<ExactTerrainPatch> patches) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(
                digest,
                "dtc-cities:partitioned-exact-terrain-patch:v1");
        ExactTerrainSourceDescriptor.put(
                digest,
                closure.sourceDescriptorRootSha256());
        ExactTerrainSourceDescriptor.put(digest, closure.rootSha256());
        ExactTerrainSourceDescriptor.put(digest, partitions.size());
        for (int index = 0; index < partitions.size(); index++) {
            ExactTerrainSourceDescriptor.put(digest, index);
            ExactTerrainSourceDescriptor.put(
                    digest,
                    partitions.get(index).rootSha256());
            ExactTerrainSourceDescriptor.put(digest, patches.get(index).rootSha256());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Chains the captured root with the target's descriptor and closure roots, so a projection's
     * root changes whenever its source root or target changes.
     */
    private static String projectionRoot(String capturedRoot, ExactTerrainReadClosure target) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(
                digest,
                "dtc-cities:partitioned-exact-terrain-patch-projection:v1");
        ExactTerrainSourceDescriptor.put(digest, capturedRoot);
        ExactTerrainSourceDescriptor.put(
                digest,
                target.sourceDescriptorRootSha256());
        ExactTerrainSourceDescriptor.put(digest, target.rootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Single-value token that every route into the private constructor must pass.
     */
    private enum TrustedColumns {
        INSTANCE
    }

    /**
     * Accepts exactly 64 lowercase hex characters; uppercase hex or any other length throws.
     */
    private static String requireRoot(String value, String label) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " root is not canonical SHA-256");
        }
        return value;
    }

    /**
     * Checks that the count is between 1 and the per-column limit, copies with null and
     * size-change checks, sorts, and merges overlapping or touching intervals into an immutable
     * list. For example [5,8), [0,3), [3,4), [7,10) sorts and merges to [0,4), [5,10).
     */
    static List<YInterval> normalizeIntervals(List<YInterval> intervals) {
        Objects.requireNonNull(intervals, "Y intervals");
        int expectedCount = intervals.size();
        if (expectedCount < 1 || expectedCount > MAX_INTERVALS_PER_COLUMN) {
            throw new IllegalArgumentException("Exact terrain Y interval budget exceeded");
        }
        // Initial capacity is capped at 1024, so a large reported size does not force a large
        // allocation before any element is read.
        ArrayList<YInterval> sorted = new ArrayList<>(Math.min(expectedCount, 1024));
        for (YInterval interval : intervals) {
            if (sorted.size() >= MAX_INTERVALS_PER_COLUMN) {
                throw new IllegalArgumentException(
                        "Actual exact terrain Y interval budget exceeded");
            }
            sorted.add(Objects.requireNonNull(interval, "Y interval"));
        }
        if (sorted.size() != expectedCount) {
            throw new IllegalArgumentException("Y interval input changed during snapshot");
        }
        Collections.sort(sorted);
        ArrayList<YInterval> merged = new ArrayList<>(sorted.size());
        for (YInterval interval : sorted) {
            if (merged.isEmpty()) {
                merged.add(interval);
                continue;
            }
            int last = merged.size() - 1;
            YInterval current = merged.get(last);
            // Merge both overlapping and touching intervals.
            if (interval.minimumY() <= current.maximumYExclusive()) {
                // Math.max is needed because a later interval in sort order may end earlier:
                // [0,10) followed by [2,5) keeps the end at 10.
                merged.set(
                        last,
                        new YInterval(
                                current.minimumY(),
                                Math.max(current.maximumYExclusive(), interval.maximumYExclusive())));
            } else {
                merged.add(interval);
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Inclusive at both ends of the world bound.
     */
    private static boolean validCoordinate(int value) {
        return value >= -MAX_BLOCK_COORDINATE && value <= MAX_BLOCK_COORDINATE;
    }
}
