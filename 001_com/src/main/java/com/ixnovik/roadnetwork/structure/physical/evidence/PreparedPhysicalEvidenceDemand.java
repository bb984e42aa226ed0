/*
 * Holds the validated evidence demand derived from one physical structure plan. Instances come
 * only through issue, which requires a non-null IssueProof; that sealed interface permits only
 * PhysicalEvidenceDemandCompiler.DemandIssueProof. The constructor cross-checks the receipt
 * against the plan and the supplied policies and limits. It then indexes the columns by address,
 * groups them by chunk, recounts the totals against the receipt and derives the column-index,
 * chunk-index and overall roots. Lookups read the immutable maps afterwards, and count accessors
 * read the receipt, which the constructor proved equal to the recount.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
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

/** Evidence demand derived from a physical plan and its policies. It authorizes neither chunk loading nor materialization. */
public final class PreparedPhysicalEvidenceDemand {
    public static final int FORMAT_VERSION = 1;

    /**
     * Kept only for the identity test in issuedFor; roots are read from the receipt instead.
     */
    private final PhysicalStructurePlan sourcePlan;
    private final PhysicalEvidenceDemandReceipt receipt;
    /**
     * Sorted by ColumnAddress order, which fixes the order column roots enter the column-index
     * digest.
     */
    private final NavigableMap<ColumnAddress, PhysicalEvidenceColumn> columns;
    /**
     * Sorted by ChunkAddress order, which fixes the order chunk roots enter the chunk-index
     * digest.
     */
    private final NavigableMap<ChunkAddress, PhysicalEvidenceChunk> chunks;
    private final String columnIndexRootSha256;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    /**
     * Sealed to a single permitted type, so issue can only be called with a proof of that type or
     * with null, which it rejects.
     */
    sealed interface IssueProof permits PhysicalEvidenceDemandCompiler.DemandIssueProof {}

    private PreparedPhysicalEvidenceDemand(PhysicalStructurePlan plan, RouteSurfaceGeometryPolicy geometryPolicy,
                                           PhysicalEvidencePolicy evidencePolicy, PhysicalEvidenceLimits limits,
                                           PhysicalEvidenceDemandReceipt receipt,
                                           Collection<PhysicalEvidenceColumn> issuedColumns) {
        this.sourcePlan = Objects.requireNonNull(plan, "sourcePlan");
        Objects.requireNonNull(geometryPolicy, "geometryPolicy");
        Objects.requireNonNull(evidencePolicy, "evidencePolicy");
        Objects.requireNonNull(limits, "evidenceLimits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(issuedColumns, "columns");
        // The receipt must record a successful outcome that examined every plan claim, and every
        // root it carries must match the plan, the geometry policy, the evidence policy or the
        // limits. The requested geometry policy root must equal both the plan's root and the
        // supplied policy's root. A policy different from the one the plan was built with is
        // therefore rejected.
        if (receipt.outcome() != PhysicalEvidenceDemandFailure.NONE ||
                receipt.planClaimsExamined() != receipt.planClaimsSubmitted() ||
                receipt.routeRevision() != plan.routeRevision() ||
                !receipt.physicalPlanRootSha256().equals(plan.rootSha256()) ||
                !receipt.physicalReceiptRootSha256().equals(plan.receipt().receiptRootSha256()) ||
                !receipt.physicalChunkIndexRootSha256().equals(plan.chunkIndexRootSha256()) ||
                !receipt.graphRootSha256().equals(plan.graphRootSha256()) ||
                !receipt.engineeringRootSha256().equals(plan.engineeringRootSha256()) ||
                !receipt.geometryBindingRootSha256().equals(plan.geometryBindingRootSha256()) ||
                !receipt.manifestSetRootSha256().equals(plan.manifestSetRootSha256()) ||
                !receipt.routeSurfaceRootSha256().equals(plan.routeSurfaceRootSha256()) ||
                !receipt.routeHeightProfileRootSha256().equals(plan.routeHeightProfileRootSha256()) ||
                !receipt.planGeometryPolicyRootSha256().equals(plan.geometryPolicyRootSha256()) ||
                !receipt.physicalLimitsRootSha256().equals(plan.limitsRootSha256()) ||
                !receipt.requestedGeometryPolicyRootSha256().equals(plan.geometryPolicyRootSha256()) ||
                !receipt.requestedGeometryPolicyRootSha256().equals(geometryPolicy.rootSha256()) ||
                !receipt.evidencePolicyRootSha256().equals(evidencePolicy.rootSha256()) ||
                !receipt.evidenceLimitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("incomplete physical evidence demand receipt");
        }
        var byAddress = new TreeMap<ColumnAddress, PhysicalEvidenceColumn>();
        var byChunk = new TreeMap<ChunkAddress, List<PhysicalEvidenceColumn>>();
        int uniqueCells = 0;
        int intervals = 0;
        // purposes is a long while the other totals are ints. Every total is summed with addExact,
        // so an int overflow throws ArithmeticException instead of wrapping.
        long purposes = 0;
        int occurrences = 0;
        for (PhysicalEvidenceColumn column : issuedColumns) {
            // A null element throws NullPointerException rather than being skipped.
            column = Objects.requireNonNull(column, "column");
            // Two columns with the same dimension, x and z are rejected even if their other
            // contents differ.
            if (byAddress.putIfAbsent(new ColumnAddress(column.dimension(), column.x(), column.z()), column) != null) {
                throw new IllegalArgumentException("duplicate physical evidence column");
            }
            // Columns are grouped by dimension and chunk, and each list keeps the order in which
            // the columns arrive from issuedColumns.
            byChunk.computeIfAbsent(new ChunkAddress(column.dimension(), column.chunk()), ignored -> new ArrayList<>())
                    .add(column);
            uniqueCells = Math.addExact(uniqueCells, column.uniqueCells());
            intervals = Math.addExact(intervals, column.intervals().size());
            purposes = Math.addExact(purposes, column.purposeAssignments());
            occurrences = Math.addExact(occurrences, column.inputIntervalOccurrences());
        }
        var chunkMap = new TreeMap<ChunkAddress, PhysicalEvidenceChunk>();
        byChunk.forEach((address, offers) -> chunkMap.put(address, new PhysicalEvidenceChunk(address.dimension(), address.chunk(),
                offers)));
        // The recounted totals must equal the receipt's. For example, if the receipt claims 3
        // columns in 2 chunks but all three columns fall in one chunk, chunkMap.size() is 1 and
        // construction throws. Input occurrences are recounted here even though they do not enter
        // either index digest.
        if (byAddress.size() != receipt.columnsPrepared() || chunkMap.size() != receipt.chunksPrepared() ||
                uniqueCells != receipt.uniqueCellsPrepared() || intervals != receipt.intervalsPrepared() ||
                purposes != receipt.purposeAssignments() || occurrences != receipt.inputIntervalOccurrences()) {
            throw new IllegalArgumentException("physical evidence demand receipt mismatch");
        }
        // Both maps are unmodifiable views over maps only this instance holds, so callers cannot
        // alter the indexed columns.
        this.columns = Collections.unmodifiableNavigableMap(byAddress);
        this.chunks = Collections.unmodifiableNavigableMap(chunkMap);
        // Column index digest: the column count, unique cells, intervals and purpose assignments,
        // then each column root in address order.
        CanonicalSha256 columnIndex = new CanonicalSha256("dtc-road-network:physical-evidence-column-index:v1")
                .put(byAddress.size()).put(uniqueCells).put(intervals).put(purposes);
        byAddress.values().forEach(column -> columnIndex.put(column.rootSha256()));
        columnIndexRootSha256 = columnIndex.finish();
        // Chunk index digest: the chunk count, unique cells and intervals, then each chunk root in
        // chunk address order.
        CanonicalSha256 chunkIndex = new CanonicalSha256("dtc-road-network:physical-evidence-chunk-index:v1")
                .put(chunkMap.size()).put(uniqueCells).put(intervals);
        chunkMap.values().forEach(chunk -> chunkIndex.put(chunk.rootSha256()));
        chunkIndexRootSha256 = chunkIndex.finish();
        // Binds the format version, the route revision (already checked equal to the receipt's),
        // every receipt root, the receipt's own root and both index roots into one value.
        rootSha256 = new CanonicalSha256("dtc-road-network:prepared-physical-evidence-demand:v1")
                .put(1L).put(plan.routeRevision()).put(receipt.physicalPlanRootSha256())
                .put(receipt.graphRootSha256()).put(receipt.engineeringRootSha256())
                .put(receipt.geometryBindingRootSha256()).put(receipt.manifestSetRootSha256())
                .put(receipt.routeSurfaceRootSha256()).put(receipt.routeHeightProfileRootSha256())
                .put(receipt.planGeometryPolicyRootSha256()).put(receipt.physicalLimitsRootSha256())
                .put(receipt.requestedGeometryPolicyRootSha256()).put(receipt.evidencePolicyRootSha256())
                .put(receipt.evidenceLimitsRootSha256()).put(receipt.rootSha256())
                .put(columnIndexRootSha256).put(chunkIndexRootSha256).finish();
    }

    static PreparedPhysicalEvidenceDemand issue(IssueProof proof, PhysicalStructurePlan plan,
                                                RouteSurfaceGeometryPolicy geometryPolicy,
                                                PhysicalEvidencePolicy evidencePolicy,
                                                PhysicalEvidenceLimits limits,
                                                PhysicalEvidenceDemandReceipt receipt,
                                                Collection<PhysicalEvidenceColumn> columns) {
        Objects.requireNonNull(proof, "proof");
        return new PreparedPhysicalEvidenceDemand(plan, geometryPolicy, evidencePolicy, limits, receipt, columns);
    }

    /**
     * Returns empty when no column was demanded at that position. A null dimension throws.
     */
    public Optional<PhysicalEvidenceColumn> column(String dimension, int x, int z) {
        Objects.requireNonNull(dimension, "dimension");
        return Optional.ofNullable(columns.get(new ColumnAddress(dimension, x, z)));
    }

    public Optional<PhysicalEvidenceChunk> slice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunks.get(new ChunkAddress(dimension, chunk)));
    }

    /**
     * Returns an empty list where no column exists; otherwise it delegates the height lookup to
     * the column.
     */
    public List<PhysicalEvidencePurpose> purposesAt(String dimension, int x, int y, int z) {
        return column(dimension, x, z).map(column -> column.purposesAt(y)).orElseGet(List::of);
    }

    /**
     * Each call returns a fresh copy in address order.
     */
    public List<PhysicalEvidenceColumn> columns() { return List.copyOf(columns.values()); }
    public List<PhysicalEvidenceChunk> slices() { return List.copyOf(chunks.values()); }
    public int columnCount() { return columns.size(); }
    public int chunkCount() { return chunks.size(); }
    /**
     * Reads the receipt value, which the constructor proved equal to the recounted total.
     */
    public int uniqueCellCount() { return receipt.uniqueCellsPrepared(); }
    public int intervalCount() { return receipt.intervalsPrepared(); }
    public long purposeAssignmentCount() { return receipt.purposeAssignments(); }
    public PhysicalEvidenceDemandReceipt receipt() { return receipt; }
    public String physicalPlanRootSha256() { return receipt.physicalPlanRootSha256(); }
    public String graphRootSha256() { return receipt.graphRootSha256(); }
    public String engineeringRootSha256() { return receipt.engineeringRootSha256(); }
    public String geometryBindingRootSha256() { return receipt.geometryBindingRootSha256(); }
    public String manifestSetRootSha256() { return receipt.manifestSetRootSha256(); }
    public String routeSurfaceRootSha256() { return receipt.routeSurfaceRootSha256(); }
    public String routeHeightProfileRootSha256() { return receipt.routeHeightProfileRootSha256(); }
    /**
     * Returns the requested root, which the constructor proved equal to both the plan's and the
     * supplied policy's root.
     */
    public String geometryPolicyRootSha256() { return receipt.requestedGeometryPolicyRootSha256(); }
    public String physicalLimitsRootSha256() { return receipt.physicalLimitsRootSha256(); }
    public String evidencePolicyRootSha256() { return receipt.evidencePolicyRootSha256(); }
    public String evidenceLimitsRootSha256() { return receipt.evidenceLimitsRootSha256(); }
    public String columnIndexRootSha256() { return columnIndexRootSha256; }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Uses reference identity, so an equal but distinct plan instance returns false.
     */
    public boolean issuedFor(PhysicalStructurePlan plan) { return sourcePlan == plan; }
    /**
     * Always false, as is materializationAuthorized below.
     */
    public boolean mayLoadChunks() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Ordered by dimension string, then x, then z. For example, ("a",1,5) sorts before ("a",2,0).
     */
    private record ColumnAddress(String dimension, int x, int z) implements Comparable<ColumnAddress> {
        public int compareTo(ColumnAddress other) {
            int dimension = this.dimension.compareTo(other.dimension);
            if (dimension != 0) return dimension;
            int x = Integer.compare(this.x, other.x);
            return x != 0 ? x : Integer.compare(z, other.z);
        }
    }

    /**
     * Ordered by dimension string first, then by ChunkKey's own ordering.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        public int compareTo(ChunkAddress other) {
            int dimension = this.dimension.compareTo(other.dimension);
            return dimension != 0 ? dimension : chunk.compareTo(other.chunk);
        }
    }
}
