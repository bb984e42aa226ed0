/*
 * Holds an immutable, canonically ordered set of bridge support probe columns for one physical
 * structure plan, policy and limits, accepted only when a receipt matches all three. Construction
 * goes only through issue, which needs a proof token; the sealed IssueProof permits just the
 * demand compiler's type. The constructor checks the receipt against the plan, sorts the columns
 * and rejects duplicates. It then indexes the columns by block column and by chunk and totals
 * probe depth into a cell count. Finally it hashes both indexes, checks counts and hashes against
 * the receipt, and folds everything into one root hash that the lookup methods never change.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class PreparedBridgeSupportProbeDemand {
    public static final int FORMAT_VERSION = 1;

    private final PhysicalStructurePlan sourcePlan;
    private final BridgeSupportProbePolicy policy;
    private final BridgeSupportProbeLimits limits;
    private final BridgeSupportProbeReceipt receipt;
    private final List<BridgeSupportProbeColumn> columns;
    /**
     * Each list holds the columns at one (dimension, x, z) in the columns' natural order;
     * columnAt's binary search expects these to be ordered by height with non-overlapping ranges.
     */
    private final NavigableMap<ColumnAddress, List<BridgeSupportProbeColumn>> columnIndex;
    private final NavigableMap<ChunkAddress, BridgeSupportProbeChunk> chunkIndex;
    private final String columnIndexRootSha256;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    private PreparedBridgeSupportProbeDemand(
            PhysicalStructurePlan sourcePlan,
            BridgeSupportProbePolicy policy,
            BridgeSupportProbeLimits limits,
            BridgeSupportProbeReceipt receipt,
            Collection<BridgeSupportProbeColumn> submitted
    ) {
        this.sourcePlan = Objects.requireNonNull(sourcePlan, "sourcePlan");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(submitted, "columns");
        // The receipt must report outcome NONE, must have submitted and examined exactly the
        // plan's chunk count and total writes, and must carry the same plan, policy and limits
        // roots. Any mismatch throws before a single column is read.
        if (receipt.outcome() != BridgeSupportFailure.NONE
                || receipt.routeRevision() != sourcePlan.routeRevision()
                || receipt.planChunksSubmitted() != sourcePlan.chunkCount()
                || receipt.planClaimsSubmitted() != sourcePlan.totalWrites()
                || receipt.planChunksExamined() != sourcePlan.chunkCount()
                || receipt.planClaimsExamined() != sourcePlan.totalWrites()
                || !receipt.physicalPlanRootSha256().equals(sourcePlan.rootSha256())
                || !receipt.policyRootSha256().equals(policy.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("INCOMPLETE_BRIDGE_SUPPORT_PROBE_RECEIPT");
        }
        // Sorting a copy by natural order makes the indexes and hashes independent of the
        // submitted collection's iteration order.
        ArrayList<BridgeSupportProbeColumn> canonical = new ArrayList<>(submitted);
        canonical.sort(null);
        TreeMap<ColumnAddress, List<BridgeSupportProbeColumn>> byColumn = new TreeMap<>();
        TreeMap<ChunkAddress, List<BridgeSupportProbeColumn>> byChunk = new TreeMap<>();
        int cells = 0;
        BridgeSupportProbeColumn previous = null;
        for (BridgeSupportProbeColumn column : canonical) {
            Objects.requireNonNull(column, "column");
            // After sorting, equal columns sit next to each other, so comparing each one with its
            // predecessor finds every duplicate; a result of 0 throws.
            if (previous != null && previous.compareTo(column) >= 0) {
                throw new IllegalArgumentException("DUPLICATE_BRIDGE_SUPPORT_PROBE_COLUMN");
            }
            byColumn.computeIfAbsent(new ColumnAddress(
                    column.dimension(), column.x(), column.z()), ignored -> new ArrayList<>()).add(column);
            byChunk.computeIfAbsent(new ChunkAddress(column.dimension(), column.chunk()),
                    ignored -> new ArrayList<>()).add(column);
            // addExact throws ArithmeticException instead of wrapping if the summed depth exceeds
            // int range. For example, depths 12 and 8 give cells = 20.
            cells = Math.addExact(cells, column.probeDepthBlocks());
            previous = column;
        }
        // byColumn is already sorted; the rebuild only swaps each mutable list for an unmodifiable
        // copy.
        TreeMap<ColumnAddress, List<BridgeSupportProbeColumn>> sortedIndex = new TreeMap<>();
        byColumn.forEach((key, value) -> sortedIndex.put(key, List.copyOf(value)));
        TreeMap<ChunkAddress, BridgeSupportProbeChunk> chunks = new TreeMap<>();
        // Each chunk slice receives its columns in canonical order, because they were appended
        // while iterating the sorted list.
        byChunk.forEach((key, value) -> chunks.put(key,
                new BridgeSupportProbeChunk(key.dimension(), key.chunk(), value)));
        this.columns = List.copyOf(canonical);
        this.columnIndex = Collections.unmodifiableNavigableMap(sortedIndex);
        this.chunkIndex = Collections.unmodifiableNavigableMap(chunks);
        // Both index roots are computed from the final immutable state and the cell total, so they
        // can be compared with the receipt.
        this.columnIndexRootSha256 = columnIndexRoot(columns, cells);
        this.chunkIndexRootSha256 = chunkIndexRoot(chunkIndex.values(), cells);
        // This second receipt check ties the receipt to the actual column set: the column, cell
        // and chunk counts and both index hashes recomputed here must equal the receipt's values.
        if (receipt.columnsPrepared() != columns.size()
                || receipt.cellsPrepared() != cells
                || receipt.chunksPrepared() != chunkIndex.size()
                || !receipt.columnIndexRootSha256().equals(columnIndexRootSha256)
                || !receipt.chunkIndexRootSha256().equals(chunkIndexRootSha256)) {
            throw new IllegalArgumentException("BRIDGE_SUPPORT_PROBE_INDEX_RECEIPT_MISMATCH");
        }
        // The root binds the format version, the plan's route revision, root, receipt root and
        // chunk index root, the policy and limits roots, this receipt and both index roots. A
        // change to any of them changes the result.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:prepared-bridge-support-probe-demand:v1")
                .put((long) FORMAT_VERSION)
                .put(sourcePlan.routeRevision())
                .put(sourcePlan.rootSha256())
                .put(sourcePlan.receipt().receiptRootSha256())
                .put(sourcePlan.chunkIndexRootSha256())
                .put(policy.rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(columnIndexRootSha256)
                .put(chunkIndexRootSha256)
                .finish();
    }

    /**
     * A null proof throws before the constructor runs, so a caller without a proof instance cannot
     * build a demand.
     */
    static PreparedBridgeSupportProbeDemand issue(
            IssueProof proof,
            PhysicalStructurePlan sourcePlan,
            BridgeSupportProbePolicy policy,
            BridgeSupportProbeLimits limits,
            BridgeSupportProbeReceipt receipt,
            Collection<BridgeSupportProbeColumn> columns
    ) {
        Objects.requireNonNull(proof, "proof");
        return new PreparedBridgeSupportProbeDemand(
                sourcePlan, policy, limits, receipt, columns);
    }

    /**
     * Hashes a sorted copy, so callers may pass columns in any order. The column count and the
     * cell total go in before each column's own root.
     */
    static String columnIndexRoot(
            Collection<BridgeSupportProbeColumn> columns,
            int cells) {
        ArrayList<BridgeSupportProbeColumn> canonical = new ArrayList<>(columns);
        canonical.sort(null);
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:bridge-support-probe-column-index:v1")
                .put(canonical.size()).put(cells);
        canonical.forEach(column -> hash.put(column.rootSha256()));
        return hash.finish();
    }

    static String chunkIndexRoot(
            Collection<BridgeSupportProbeChunk> slices,
            int cells) {
        ArrayList<BridgeSupportProbeChunk> canonical = new ArrayList<>(slices);
        // Orders slices by dimension and then chunk, the same order ChunkAddress gives the chunk
        // index, so the hash matches the map's value order.
        canonical.sort((left, right) -> {
            int dimension = left.dimension().compareTo(right.dimension());
            return dimension != 0
                    ? dimension
                    : left.chunk().compareTo(right.chunk());
        });
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:bridge-support-probe-chunk-index:v1")
                .put(canonical.size()).put(cells);
        canonical.forEach(slice -> hash.put(slice.rootSha256()));
        return hash.finish();
    }

    /**
     * Yields the same value the constructor computes for an empty column set, because that also
     * passes an empty list and zero cells.
     */
    static String emptyColumnIndexRoot() {
        return columnIndexRoot(List.of(), 0);
    }

    static String emptyChunkIndexRoot() {
        return chunkIndexRoot(List.of(), 0);
    }

    public List<BridgeSupportProbeColumn> columnsAt(
            String dimension, int x, int z) {
        Objects.requireNonNull(dimension, "dimension");
        return columnIndex.getOrDefault(new ColumnAddress(dimension, x, z), List.of());
    }

    /**
     * Binary search over the columns at (x, z), each covering [minimumYInclusive,
     * maximumYExclusive). For example, with ranges [60,64) and [64,70) and y = 64, the first probe
     * gives 64 ≥ 64, so the search moves right and returns the second column. If no range contains
     * y, it returns empty. A null dimension throws in columnsAt.
     */
    public Optional<BridgeSupportProbeColumn> columnAt(
            String dimension, int x, int y, int z) {
        List<BridgeSupportProbeColumn> candidates = columnsAt(dimension, x, z);
        int low = 0;
        int high = candidates.size() - 1;
        while (low <= high) {
            // An unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            BridgeSupportProbeColumn candidate = candidates.get(middle);
            if (y < candidate.minimumYInclusive()) {
                high = middle - 1;
            } else if (y >= candidate.maximumYExclusive()) {
                low = middle + 1;
            } else {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns empty when no prepared column falls in that chunk.
     */
    public Optional<BridgeSupportProbeChunk> slice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunkIndex.get(new ChunkAddress(dimension, chunk)));
    }

    public List<BridgeSupportProbeColumn> columns() { return columns; }
    /**
     * Copies the chunk values on every call.
     */
    public List<BridgeSupportProbeChunk> slices() { return List.copyOf(chunkIndex.values()); }
    public int columnCount() { return columns.size(); }
    /**
     * Read from the receipt; the constructor has already required it to equal the computed cell
     * total.
     */
    public int cellCount() { return receipt.cellsPrepared(); }
    public int chunkCount() { return chunkIndex.size(); }
    public int pierGroupCount() { return receipt.pierGroupsPrepared(); }
    public BridgeSupportProbePolicy policy() { return policy; }
    public BridgeSupportProbeLimits limits() { return limits; }
    public BridgeSupportProbeReceipt receipt() { return receipt; }
    public String physicalPlanRootSha256() { return sourcePlan.rootSha256(); }
    public String columnIndexRootSha256() { return columnIndexRootSha256; }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Compares identity, so an equal but distinct plan instance gives false.
     */
    public boolean issuedFor(PhysicalStructurePlan candidate) {
        return sourcePlan == candidate;
    }

    /**
     * Prepared demand is not a source-authenticated terrain profile.
     */
    public boolean sourceAuthenticated() { return false; }
    /**
     * These flags are constant false; nothing in this class enables chunk loading, persistence or
     * world writes.
     */
    public boolean mayLoadChunks() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean chunkWritesAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Orders by dimension string, then x, then z.
     */
    private record ColumnAddress(String dimension, int x, int z)
            implements Comparable<ColumnAddress> {
        @Override public int compareTo(ColumnAddress o) {
            int c = dimension.compareTo(o.dimension);
            if (c == 0) c = Integer.compare(x, o.x);
            if (c == 0) c = Integer.compare(z, o.z);
            return c;
        }
    }

    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override public int compareTo(ChunkAddress o) {
            int c = dimension.compareTo(o.dimension);
            return c != 0 ? c : chunk.compareTo(o.chunk);
        }
    }

    sealed interface IssueProof permits BridgeSupportProbeDemandCompiler.DemandIssueProof {}
}
