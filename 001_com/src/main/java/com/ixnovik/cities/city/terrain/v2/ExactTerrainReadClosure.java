/*
 * Turns requests for vertical Y intervals in block columns into a validated, hashed read plan for
 * one source descriptor, then reads cells or accepts captured cells against that plan. Requests
 * are snapshotted, merged per column and checked against chunk, column and cell budgets before the
 * constructor hashes the normalized coverage into rootSha256, which binds receipts, patches and
 * captured sources to the plan. Plans larger than one capture use partitioned budgets up to 16
 * times larger, and capturePartitions must split them before each part can be read from a Source.
 * Reading walks every covered column in TreeMap order, asks the Source for a ColumnReader and
 * collects one CellFacts per Y into a patch wrapped in a Receipt.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/// Deterministic exact read plan for one fixed source dimension and vertical domain.
public final class ExactTerrainReadClosure {
    /**
     * Per-capture ceilings. The derived partitioned values are 512 × 16 = 8192 chunks, 131,072 ×
     * 16 = 2,097,152 columns and 8,388,608 × 16 = 134,217,728 cells, the last computed as a long.
     */
    public static final int MAX_CHUNKS = 512;
    public static final int MAX_COLUMNS = 256 * 512;
    public static final int MAX_CELLS = 8388608;
    public static final int MAX_CAPTURE_PARTITIONS = 16;
    public static final int MAX_PARTITIONED_CHUNKS = Math.multiplyExact(MAX_CHUNKS, MAX_CAPTURE_PARTITIONS);
    public static final int MAX_PARTITIONED_COLUMNS = Math.multiplyExact(MAX_COLUMNS, MAX_CAPTURE_PARTITIONS);
    public static final long MAX_PARTITIONED_CELLS = Math.multiplyExact((long) MAX_CELLS, MAX_CAPTURE_PARTITIONS);
    public static final int MAX_COLUMN_REQUESTS = MAX_COLUMNS;
    public static final int MAX_INTERVALS_PER_COLUMN_REQUEST = 4096;
    /**
     * 262,144 interval entries per request, counted across all column requests before same-column
     * intervals are merged, so duplicates count each time.
     */
    public static final int MAX_INTERVAL_OCCURRENCES = 1024 * 256;
    /**
     * 8192 / 512 = 16 union inputs at full size, which makes the union interval cap 262,144 × 16 =
     * 4,194,304.
     */
    public static final int MAX_FULL_COVERAGE_UNION_INPUTS = MAX_PARTITIONED_CHUNKS / MAX_CHUNKS;
    public static final int MAX_UNION_COLUMN_OCCURRENCES = MAX_PARTITIONED_COLUMNS;
    public static final int MAX_UNION_INTERVAL_OCCURRENCES =
            Math.multiplyExact(MAX_INTERVAL_OCCURRENCES, MAX_FULL_COVERAGE_UNION_INPUTS);

    /**
     * Shared default used by the two-argument Request constructor and by every union result,
     * whatever limits the merged closures carried.
     */
    private static final Limits GLOBAL_LIMITS = new Limits(MAX_CHUNKS, MAX_COLUMNS, MAX_CELLS);

    private final ExactTerrainSourceDescriptor sourceDescriptor;
    private final ExactTerrainPatch.Coverage coverage;
    private final Limits limits;
    /**
     * Lowercase hex SHA-256 of the descriptor and the normalized coverage, computed once per
     * instance.
     */
    private final String rootSha256;

    /**
     * Every closure is built here, so the vertical-domain and budget checks run before the root is
     * hashed. allowedCellCount is this coverage's cell ceiling, and partitionedCoverage selects
     * the widened chunk and column ceilings in checkBudgets.
     */
    private ExactTerrainReadClosure(
            ExactTerrainSourceDescriptor sourceDescriptor,
            ExactTerrainPatch.Coverage coverage,
            Limits limits,
            long allowedCellCount,
            boolean partitionedCoverage
    ) {
        this.sourceDescriptor = Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
        this.coverage = Objects.requireNonNull(coverage, "coverage");
        this.limits = Objects.requireNonNull(limits, "limits");
        validateVerticalCoverage(sourceDescriptor, coverage);
        checkBudgets(coverage, limits, allowedCellCount, partitionedCoverage);
        this.rootSha256 = canonicalRoot(sourceDescriptor, coverage);
    }

    public static Limits globalLimits() {
        return GLOBAL_LIMITS;
    }

    /**
     * Holds chunks, columns and cells to the request's own limits, the same three tests
     * physicalCaptureEligible applies, so a closure returned here can be passed to read(Source).
     */
    public static ExactTerrainReadClosure plan(Request request) {
        Objects.requireNonNull(request, "request");
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> byColumn =
                normalizeRequest(request, false);
        ExactTerrainPatch.Coverage coverage = new ExactTerrainPatch.Coverage(byColumn);
        return new ExactTerrainReadClosure(
                request.sourceDescriptor(),
                coverage,
                request.limits(),
                request.limits().maxCells(),
                false
        );
    }

    /// Plans intent across independently accepted capture partitions.
    public static ExactTerrainReadClosure planPartitioned(Request request) {
        // The cell ceiling becomes maxCells × 16 as a long, e.g. 8,388,608 gives 134,217,728.
        // normalizeRequest and checkBudgets widen columns and chunks by the same factor, capped by
        // the global constants.
        Objects.requireNonNull(request, "request");
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> byColumn =
                normalizeRequest(request, true);
        ExactTerrainPatch.Coverage coverage = ExactTerrainPatch.Coverage.partitioned(byColumn);
        long allowedCells = Math.multiplyExact((long) request.limits().maxCells(), MAX_CAPTURE_PARTITIONS);
        return new ExactTerrainReadClosure(
                request.sourceDescriptor(),
                coverage,
                request.limits(),
                allowedCells,
                true
        );
    }

    /// Merges same-source closures by exact column identity.
    public static ExactTerrainReadClosure union(List<? extends ExactTerrainReadClosure> closures) {
        return union(closures, false);
    }

    /// Merges same-source closures into partitioned coverage under the partitioned budgets.
    public static ExactTerrainReadClosure partitionedUnion(List<? extends ExactTerrainReadClosure> closures) {
        return union(closures, true);
    }

    /**
     * Concatenates the interval lists of every input column by column, normalizes each merged list
     * and builds one closure. It runs under GLOBAL_LIMITS, with MAX_CELLS or MAX_PARTITIONED_CELLS
     * as the cell ceiling.
     */
    private static ExactTerrainReadClosure union(
            List<? extends ExactTerrainReadClosure> closures,
            boolean partitionedCoverage
    ) {
        Objects.requireNonNull(closures, "closures");
        int size = closures.size();
        // An input list must report between 1 and 131,072 closures.
        if (size < 1 || size > MAX_COLUMN_REQUESTS) {
            throw new IllegalArgumentException("Exact terrain closure union input is unbounded");
        }
        ExactTerrainSourceDescriptor source = null;
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> intervalsByColumn =
                new TreeMap<>();
        long columnOccurrences = 0;
        long intervalOccurrences = 0;
        int observed = 0;
        for (ExactTerrainReadClosure closure : closures) {
            // Counts the elements actually iterated. A list that yields more than its reported
            // size stops at the cap, and one that yields fewer is caught after the loop by the
            // observed != size test.
            if (observed >= MAX_COLUMN_REQUESTS) {
                throw new IllegalArgumentException("Actual exact terrain closure union is unbounded");
            }
            observed++;
            ExactTerrainReadClosure value = Objects.requireNonNull(closure, "exact terrain closure");
            // The first closure fixes the descriptor, and each later one must be equal to it.
            if (source == null) {
                source = value.sourceDescriptor();
            } else if (!source.equals(value.sourceDescriptor())) {
                throw new IllegalArgumentException("Exact terrain closure union source descriptor differs");
            }
            for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> column
                    : value.coverage().intervalsByColumn().entrySet()) {
                // Counted per input entry, so a column present in three inputs adds three
                // occurrences even though it ends as one column.
                columnOccurrences++;
                if (columnOccurrences > MAX_UNION_COLUMN_OCCURRENCES) {
                    throw new IllegalArgumentException(
                            "Exact terrain closure union column occurrence budget exceeded"
                    );
                }
                intervalOccurrences = Math.addExact(intervalOccurrences, column.getValue().size());
                if (intervalOccurrences > MAX_UNION_INTERVAL_OCCURRENCES) {
                    throw new IllegalArgumentException(
                            "Exact terrain closure union interval occurrence budget exceeded"
                    );
                }
                // Lists for the same column are appended without deduplication; overlaps are left
                // to normalizeIntervals below.
                intervalsByColumn.computeIfAbsent(
                        column.getKey(),
                        ignored -> new ArrayList<>()
                ).addAll(column.getValue());
            }
        }
        if (observed != size) {
            throw new IllegalArgumentException("Exact terrain closure union input changed during snapshot");
        }
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> normalized =
                new TreeMap<>();
        intervalsByColumn.forEach((position, intervals) -> normalized.put(
                position,
                ExactTerrainPatch.normalizeIntervals(intervals)
        ));
        ExactTerrainPatch.Coverage coverage = partitionedCoverage
                ? ExactTerrainPatch.Coverage.partitioned(normalized)
                : new ExactTerrainPatch.Coverage(normalized);
        // The constructor rechecks the merged coverage, so a union whose merged chunks, columns or
        // cells exceed the chosen budgets throws here.
        return new ExactTerrainReadClosure(
                Objects.requireNonNull(source, "exact terrain union descriptor"),
                coverage,
                GLOBAL_LIMITS,
                partitionedCoverage ? MAX_PARTITIONED_CELLS : MAX_CELLS,
                partitionedCoverage
        );
    }

    /// Splits a closure into physically capturable partitions, keeping whole chunks together where they fit.
    public List<ExactTerrainReadClosure> capturePartitions() {
        // An eligible closure is returned as its own single partition and is not re-planned.
        if (physicalCaptureEligible()) {
            return List.of(this);
        }
        // Groups columns by chunk, so packing visits chunks in ChunkPosition order and columns in
        // ColumnPosition order within each chunk.
        TreeMap<ExactTerrainPatch.ChunkPosition, TreeMap<ExactTerrainPatch.ColumnPosition,
                List<ExactTerrainPatch.YInterval>>> byChunk = new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> column
                : coverage.intervalsByColumn().entrySet()) {
            byChunk.computeIfAbsent(column.getKey().chunk(), ignored -> new TreeMap<>())
                    .put(column.getKey(), column.getValue());
        }
        ArrayList<ExactTerrainReadClosure> result = new ArrayList<>();
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> current =
                new TreeMap<>();
        Set<ExactTerrainPatch.ChunkPosition> currentChunks = new HashSet<>();
        long currentCells = 0;
        for (Map.Entry<ExactTerrainPatch.ChunkPosition,
                TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>>> chunk
                : byChunk.entrySet()) {
            TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> chunkColumns =
                    chunk.getValue();
            long chunkCells = chunkColumns.values().stream()
                    .flatMap(List::stream)
                    .mapToLong(ExactTerrainPatch.YInterval::cellCount)
                    .sum();
            // Whole-chunk packing is used only when the chunk alone fits both the cell and the
            // column limits.
            boolean singleChunkFits = chunkCells <= limits.maxCells()
                    && chunkColumns.size() <= limits.maxColumns();
            if (singleChunkFits) {
                // An empty current partition never flushes. Otherwise a flush happens when adding
                // the chunk would pass the cell or column limit, or when current already holds
                // maxChunks chunks. Example with maxCells 8,388,608: chunk A of 5,000,000 cells
                // fills current, then chunk B of 4,000,000 would make 9,000,000, so A is emitted
                // and B starts the next partition.
                boolean overflows = !current.isEmpty()
                        && (Math.addExact(currentCells, chunkCells) > limits.maxCells()
                        || (long) current.size() + chunkColumns.size() > limits.maxColumns()
                        || currentChunks.size() >= limits.maxChunks());
                if (overflows) {
                    result.add(physicalPartition(current));
                    current = new TreeMap<>();
                    currentChunks = new HashSet<>();
                    currentCells = 0;
                }
                current.putAll(chunkColumns);
                currentChunks.add(chunk.getKey());
                currentCells = Math.addExact(currentCells, chunkCells);
            } else {
                // An oversize chunk starts on a fresh partition, so its columns are never packed
                // with those of earlier chunks.
                if (!current.isEmpty()) {
                    result.add(physicalPartition(current));
                    current = new TreeMap<>();
                    currentChunks = new HashSet<>();
                    currentCells = 0;
                }
                for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> column
                        : chunkColumns.entrySet()) {
                    long cells = column.getValue().stream()
                            .mapToLong(ExactTerrainPatch.YInterval::cellCount)
                            .sum();
                    // Columns are never split by Y, so one column whose intervals total more than
                    // maxCells cannot be captured at all.
                    if (cells > limits.maxCells()) {
                        throw new IllegalArgumentException(
                                "One exact terrain column exceeds the physical capture cell budget"
                        );
                    }
                    // Column-by-column packing tests only cells and column count; every column
                    // here belongs to the same chunk.
                    boolean overflows = !current.isEmpty()
                            && (Math.addExact(currentCells, cells) > limits.maxCells()
                            || current.size() >= limits.maxColumns());
                    if (overflows) {
                        result.add(physicalPartition(current));
                        current = new TreeMap<>();
                        currentChunks = new HashSet<>();
                        currentCells = 0;
                    }
                    current.put(column.getKey(), column.getValue());
                    currentChunks.add(chunk.getKey());
                    currentCells = Math.addExact(currentCells, cells);
                }
            }
        }
        // Emits the last open partition, which the loop leaves unflushed.
        if (!current.isEmpty()) {
            result.add(physicalPartition(current));
        }
        // Between 1 and 16 partitions are allowed; a plan needing a 17th is rejected outright
        // rather than returned short.
        if (result.isEmpty() || result.size() > MAX_CAPTURE_PARTITIONS) {
            throw new IllegalArgumentException("Exact terrain capture partition budget exceeded");
        }
        return List.copyOf(result);
    }

    /**
     * True when chunk, column and cell counts all lie within this closure's limits, which is the
     * test read(Source) applies before reading.
     */
    public boolean physicalCaptureEligible() {
        return coverage.chunkCount() <= limits.maxChunks()
                && coverage.columnCount() <= limits.maxColumns()
                && coverage.cellCount() <= limits.maxCells();
    }

    /**
     * The source is null-checked before planning, so a null source fails without any request work.
     */
    public static Receipt read(Request request, Source source) {
        Objects.requireNonNull(source, "source");
        ExactTerrainReadClosure closure = plan(request);
        return closure.read(source);
    }

    public Receipt read(Source source) {
        Objects.requireNonNull(source, "source");
        // A closure over the limits is refused here; its parts from capturePartitions are read one
        // by one instead.
        if (!physicalCaptureEligible()) {
            throw new IllegalArgumentException(
                    "Partitioned exact terrain closure cannot be read from one source"
            );
        }
        return readPhysical(source);
    }

    /// Accepts an already captured snapshot that is bound to this closure.
    public Receipt readCaptured(CapturedExactTerrainSource source) {
        Objects.requireNonNull(source, "captured exact terrain source");
        // Descriptor, root and coverage must all match the snapshot's claims, and the Receipt
        // constructor then checks the snapshot's own root as well.
        if (!sourceDescriptor.equals(source.descriptor())
                || !rootSha256.equals(source.readClosureRootSha256())
                || !coverage.equals(source.coverage())) {
            throw new IllegalArgumentException(
                    "Captured exact terrain source differs from the planned closure"
            );
        }
        return new Receipt(rootSha256, source.snapshot());
    }

    private Receipt readPhysical(Source source) {
        // The descriptor must be non-null and equal to the planned one, and both descriptors'
        // canonical roots must also agree.
        ExactTerrainSourceDescriptor descriptor = Objects.requireNonNull(
                source.descriptor(),
                "exact terrain source descriptor"
        );
        if (!sourceDescriptor.equals(descriptor)
                || !rootOf(sourceDescriptor).equals(rootOf(descriptor))) {
            throw new IllegalArgumentException("Exact terrain source descriptor binding differs");
        }

        // Reuse table with rows indexed by substrate ordinal and columns by fluid ordinal + 1,
        // where index 0 means no fluid, so every pair has one slot.
        ExactTerrainPatch.CellFacts[][] canonicalFacts = new ExactTerrainPatch.CellFacts[
                ExactTerrainPatch.Substrate.values().length
        ][ExactTerrainPatch.FluidKind.values().length + 1];
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> readColumns =
                new TreeMap<>();
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> entry
                : coverage.intervalsByColumn().entrySet()) {
            ExactTerrainPatch.ColumnPosition position = entry.getKey();
            List<ExactTerrainPatch.YInterval> intervals = entry.getValue();
            // One readColumn call per covered column, given the normalized intervals for that
            // column.
            ColumnReader reader = Objects.requireNonNull(
                    source.readColumn(position.x(), position.z(), intervals),
                    "exact terrain column reader"
            );
            // Presizes the column list. toIntExact and addExact throw ArithmeticException if the
            // total passes int range.
            int cellCount = 0;
            for (ExactTerrainPatch.YInterval interval : intervals) {
                cellCount = Math.addExact(cellCount, Math.toIntExact(interval.cellCount()));
            }
            ArrayList<ExactTerrainPatch.CellFacts> columnCells = new ArrayList<>(cellCount);
            for (ExactTerrainPatch.YInterval interval : intervals) {
                // Ascending Y with an exclusive top, so an interval from 10 to 13 reads Y 10, 11
                // and 12.
                for (int y = interval.minimumY(); y < interval.maximumYExclusive(); y++) {
                    ExactTerrainPatch.CellFacts facts = Objects.requireNonNull(
                            reader.cellAt(y),
                            "exact terrain cell facts"
                    );
                    int substrateOrdinal = facts.substrate().ordinal();
                    // Absent fluid maps to 0 and fluid ordinal k maps to k + 1, so fluid ordinal 0
                    // lands in slot 1.
                    int fluidOrdinal = facts.fluidKind().isPresent()
                            ? facts.fluidKind().orElseThrow().ordinal() + 1
                            : 0;
                    ExactTerrainPatch.CellFacts canonical =
                            canonicalFacts[substrateOrdinal][fluidOrdinal];
                    // The first facts seen for a substrate and fluid pair are stored, and every
                    // later cell with that pair receives that first instance instead of the object
                    // the reader returned.
                    if (canonical == null) {
                        canonical = facts;
                        canonicalFacts[substrateOrdinal][fluidOrdinal] = facts;
                    }
                    columnCells.add(canonical);
                }
            }
            readColumns.put(position, columnCells);
        }
        // The patch carries the same descriptor, root and coverage, and the Receipt constructor
        // checks that its root matches.
        ExactTerrainPatch patch = new ExactTerrainPatch(
                sourceDescriptor,
                rootSha256,
                coverage,
                readColumns
        );
        return new Receipt(rootSha256, patch);
    }

    public ExactTerrainSourceDescriptor sourceDescriptor() {
        return sourceDescriptor;
    }

    /**
     * This is the descriptor's own root, not the closure root returned by rootSha256.
     */
    public String sourceDescriptorRootSha256() {
        return sourceDescriptor.canonicalRootSha256();
    }

    public String dimensionId() {
        return sourceDescriptor.dimensionId();
    }

    public ExactTerrainPatch.Coverage coverage() {
        return coverage;
    }

    public Limits limits() {
        return limits;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Same value as rootSha256.
     */
    public String canonicalRootSha256() {
        return rootSha256;
    }

    /// A read closure never authorizes a runtime effect.
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Constant false, like runtimeEligible.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Feeds the digest with a fixed tag, the dimension, the descriptor root and the three coverage
     * totals, then each column's x, z, interval count and interval bounds in TreeMap order. Equal
     * descriptors and equal normalized coverage therefore give equal roots.
     */
    static String canonicalRoot(
            ExactTerrainSourceDescriptor sourceDescriptor,
            ExactTerrainPatch.Coverage coverage
    ) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, "dtc-cities:exact-terrain-read-closure:v2");
        ExactTerrainSourceDescriptor.put(digest, sourceDescriptor.dimensionId());
        ExactTerrainSourceDescriptor.put(digest, rootOf(sourceDescriptor));
        ExactTerrainSourceDescriptor.put(digest, coverage.columnCount());
        ExactTerrainSourceDescriptor.put(digest, coverage.chunkCount());
        ExactTerrainSourceDescriptor.put(digest, coverage.cellCount());
        for (Map.Entry<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> entry
                : coverage.intervalsByColumn().entrySet()) {
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().x());
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().z());
            // The interval count precedes the bounds, which fixes where each column's data ends in
            // the hashed stream.
            ExactTerrainSourceDescriptor.put(digest, entry.getValue().size());
            for (ExactTerrainPatch.YInterval interval : entry.getValue()) {
                ExactTerrainSourceDescriptor.put(digest, interval.minimumY());
                ExactTerrainSourceDescriptor.put(digest, interval.maximumYExclusive());
            }
        }
        // SHA-256 yields 32 bytes, so the result is 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    @SuppressWarnings("deprecation")
    private static String rootOf(ExactTerrainSourceDescriptor descriptor) {
        return descriptor.canonicalRootSha256();
    }

    /**
     * Each interval must lie inside the descriptor's range. With a range from -64 up to 320
     * exclusive, an interval from 300 to 330 throws because 330 > 320.
     */
    private static void validateVerticalCoverage(
            ExactTerrainSourceDescriptor descriptor,
            ExactTerrainPatch.Coverage coverage
    ) {
        for (List<ExactTerrainPatch.YInterval> intervals : coverage.intervalsByColumn().values()) {
            for (ExactTerrainPatch.YInterval interval : intervals) {
                if (interval.minimumY() < descriptor.minimumY()
                        || interval.maximumYExclusive() > descriptor.maximumYExclusive()) {
                    throw new IllegalArgumentException(
                            "Exact terrain request exceeds the bound source vertical domain"
                    );
                }
            }
        }
    }

    /**
     * Builds one part with this closure's descriptor and limits under non-partitioned budgets, so
     * each part is revalidated and gets its own root.
     */
    private ExactTerrainReadClosure physicalPartition(
            Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> columns
    ) {
        return new ExactTerrainReadClosure(
                sourceDescriptor,
                new ExactTerrainPatch.Coverage(columns),
                limits,
                limits.maxCells(),
                false
        );
    }

    /**
     * Merges all column requests into a sorted map keyed by position, checking the interval,
     * column and chunk budgets as entries arrive, then normalizes each column's list.
     */
    private static TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>>
    normalizeRequest(Request request, boolean partitionedCoverage) {
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> byColumn =
                new TreeMap<>();
        Set<ExactTerrainPatch.ChunkPosition> chunks = new HashSet<>();
        // Partitioned mode allows min(131,072, maxColumns × 16) columns and min(8192, maxChunks ×
        // 16) chunks. For example, maxColumns 10,000 gives 131,072 and maxChunks 100 gives 1600.
        long maximumColumns = partitionedCoverage
                ? Math.min((long) MAX_COLUMN_REQUESTS, Math.multiplyExact(
                request.limits().maxColumns(),
                MAX_CAPTURE_PARTITIONS
        ))
                : request.limits().maxColumns();
        long maximumChunks = partitionedCoverage
                ? Math.min((long) MAX_PARTITIONED_CHUNKS, Math.multiplyExact(
                request.limits().maxChunks(),
                MAX_CAPTURE_PARTITIONS
        ))
                : request.limits().maxChunks();
        long intervalOccurrences = 0;
        for (ColumnRequest columnRequest : request.columns()) {
            intervalOccurrences = Math.addExact(intervalOccurrences, columnRequest.intervals().size());
            if (intervalOccurrences > MAX_INTERVAL_OCCURRENCES) {
                throw new IllegalArgumentException("Exact terrain interval request complexity budget exceeded");
            }
            ExactTerrainPatch.ColumnPosition position = columnRequest.position();
            List<ExactTerrainPatch.YInterval> intervals = byColumn.get(position);
            if (intervals == null) {
                // Only a column's first request is counted against the budget; later requests for
                // it just add intervals.
                if (byColumn.size() >= maximumColumns) {
                    throw new IllegalArgumentException("Exact terrain column budget exceeded");
                }
                // add returns true only for an unseen chunk, so the chunk budget is tested only
                // when the chunk set grows.
                if (chunks.add(position.chunk()) && chunks.size() > maximumChunks) {
                    throw new IllegalArgumentException("Exact terrain chunk budget exceeded");
                }
                intervals = new ArrayList<>();
                byColumn.put(position, intervals);
            }
            intervals.addAll(columnRequest.intervals());
        }
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> normalized =
                new TreeMap<>();
        byColumn.forEach((position, intervals) -> normalized.put(
                position,
                ExactTerrainPatch.normalizeIntervals(intervals)
        ));
        return normalized;
    }

    private static void checkBudgets(
            ExactTerrainPatch.Coverage coverage,
            Limits limits,
            long maximumCells,
            boolean partitionedCoverage
    ) {
        // Ceilings match normalizeRequest for chunks, while partitioned columns are capped at
        // 2,097,152 rather than 131,072.
        long maximumChunks = partitionedCoverage
                ? Math.min((long) MAX_PARTITIONED_CHUNKS, Math.multiplyExact(
                limits.maxChunks(),
                MAX_CAPTURE_PARTITIONS
        ))
                : limits.maxChunks();
        long maximumColumns = partitionedCoverage
                ? Math.min((long) MAX_PARTITIONED_COLUMNS, Math.multiplyExact(
                limits.maxColumns(),
                MAX_CAPTURE_PARTITIONS
        ))
                : limits.maxColumns();
        if (coverage.chunkCount() > maximumChunks) {
            throw new IllegalArgumentException("Exact terrain chunk budget exceeded");
        }
        if (coverage.columnCount() > maximumColumns) {
            throw new IllegalArgumentException("Exact terrain column budget exceeded");
        }
        // The ceiling itself must lie between 1 and 134,217,728 before the coverage's cell count
        // is compared with it.
        if (maximumCells < 1
                || maximumCells > MAX_PARTITIONED_CELLS
                || coverage.cellCount() > maximumCells) {
            throw new IllegalArgumentException("Exact terrain cell budget exceeded");
        }
    }

    /**
     * Copies a column's intervals into an unmodifiable list of 1 to 4096 non-null entries.
     */
    private static List<ExactTerrainPatch.YInterval> snapshotIntervals(
            List<ExactTerrainPatch.YInterval> intervals
    ) {
        Objects.requireNonNull(intervals, "intervals");
        int size = intervals.size();
        if (size < 1 || size > MAX_INTERVALS_PER_COLUMN_REQUEST) {
            throw new IllegalArgumentException("Exact terrain interval request budget exceeded");
        }
        ArrayList<ExactTerrainPatch.YInterval> copy = new ArrayList<>(size);
        for (ExactTerrainPatch.YInterval interval : intervals) {
            // Guards against iteration yielding more entries than the size read above; the check
            // after the loop catches fewer.
            if (copy.size() >= MAX_INTERVALS_PER_COLUMN_REQUEST) {
                throw new IllegalArgumentException("Actual exact terrain interval budget exceeded");
            }
            copy.add(Objects.requireNonNull(interval, "Y interval"));
        }
        if (copy.size() != size) {
            throw new IllegalArgumentException("Y interval request changed during snapshot");
        }
        return List.copyOf(copy);
    }

    /**
     * Same snapshot rules as snapshotIntervals for 1 to 131,072 non-null column requests.
     */
    private static List<ColumnRequest> snapshotRequests(List<ColumnRequest> columns) {
        Objects.requireNonNull(columns, "columns");
        int size = columns.size();
        if (size < 1 || size > MAX_COLUMN_REQUESTS) {
            throw new IllegalArgumentException("Exact terrain column request list is unbounded");
        }
        // Capacity is capped at 1024, so a large reported size does not presize a large array
        // before any element is read.
        ArrayList<ColumnRequest> copy = new ArrayList<>(Math.min(size, 1024));
        for (ColumnRequest column : columns) {
            if (copy.size() >= MAX_COLUMN_REQUESTS) {
                throw new IllegalArgumentException("Actual exact terrain request list is unbounded");
            }
            copy.add(Objects.requireNonNull(column, "column request"));
        }
        if (copy.size() != size) {
            throw new IllegalArgumentException("Exact terrain request changed during snapshot");
        }
        return List.copyOf(copy);
    }

    /**
     * Each limit must be at least 1 and at most its global ceiling: 512 chunks, 131,072 columns,
     * 8,388,608 cells.
     */
    public record Limits(int maxChunks, int maxColumns, int maxCells) {
        public Limits {
            if (maxChunks < 1 || maxChunks > MAX_CHUNKS
                    || maxColumns < 1 || maxColumns > MAX_COLUMNS
                    || maxCells < 1 || maxCells > MAX_CELLS) {
                throw new IllegalArgumentException("Exact terrain read limits exceed global budgets");
            }
        }
    }

    public record ColumnRequest(int blockX, int blockZ, List<ExactTerrainPatch.YInterval> intervals) {
        public ColumnRequest {
            // The ColumnPosition is built and discarded, so anything that constructor rejects
            // fails when the request is created.
            new ExactTerrainPatch.ColumnPosition(blockX, blockZ);
            intervals = snapshotIntervals(intervals);
        }

        /**
         * Returns a new position on each call, built from the stored coordinates.
         */
        public ExactTerrainPatch.ColumnPosition position() {
            return new ExactTerrainPatch.ColumnPosition(blockX, blockZ);
        }
    }

    public record Request(
            ExactTerrainSourceDescriptor sourceDescriptor,
            List<ColumnRequest> columns,
            Limits limits
    ) {
        /**
         * Columns are snapshotted at construction, so later changes to the caller's list do not
         * reach the plan.
         */
        public Request {
            Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
            Objects.requireNonNull(limits, "limits");
            columns = snapshotRequests(columns);
        }

        /**
         * Uses the global limits.
         */
        public Request(ExactTerrainSourceDescriptor sourceDescriptor, List<ColumnRequest> columns) {
            this(sourceDescriptor, columns, ExactTerrainReadClosure.globalLimits());
        }
    }

    /**
     * Called for every Y of the column's intervals, ascending within each interval; a null result
     * fails the read.
     */
    @FunctionalInterface
    public interface ColumnReader {
        ExactTerrainPatch.CellFacts cellAt(int y);
    }

    /**
     * Supplies the descriptor checked against the plan and one ColumnReader per covered column.
     */
    public interface Source {
        ExactTerrainSourceDescriptor descriptor();

        ColumnReader readColumn(
                int x,
                int z,
                List<ExactTerrainPatch.YInterval> requestedIntervals
        );
    }

    /**
     * Pairs a closure root with a patch whose own root must equal it.
     */
    public static final class Receipt {
        private final String readClosureRootSha256;
        private final ExactTerrainPatch patch;

        private Receipt(String readClosureRootSha256, ExactTerrainPatch patch) {
            this.readClosureRootSha256 = Objects.requireNonNull(
                    readClosureRootSha256,
                    "readClosureRootSha256"
            );
            this.patch = Objects.requireNonNull(patch, "patch");
            if (!readClosureRootSha256.equals(patch.readClosureRootSha256())) {
                throw new IllegalArgumentException("Receipt patch is bound to a different read closure");
            }
        }

        public String readClosureRootSha256() {
            return readClosureRootSha256;
        }

        public ExactTerrainPatch patch() {
            return patch;
        }

        /**
         * Every receipt reports this fixed status and never authorizes runtime use or
         * materialization.
         */
        public ExactTerrainPatch.Status status() {
            return ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }
}
