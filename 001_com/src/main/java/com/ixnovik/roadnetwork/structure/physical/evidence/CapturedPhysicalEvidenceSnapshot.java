/*
 * Builds the final snapshot and binds it to the prepared demand, source descriptor, limits and
 * receipt it was captured for. The constructor first requires the receipt to report no failure and
 * to match each count and root of those inputs. Next it indexes columns by dimension, x and z, and
 * chunks by dimension and chunk key, and checks the totals against the receipt and against each
 * other. After that it hashes a column-index root, a chunk-index root and an overall root.
 * Construction is reachable only through issue, which requires a proof object. Lookups resolve a
 * column first, then a cell by height.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Immutable aggregate of captured physical evidence columns and chunks. */
public final class CapturedPhysicalEvidenceSnapshot {
    /**
     * Hashed as a long into the overall root, so changing it changes every snapshot root.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Kept by reference; issuedFor compares against it by identity.
     */
    private final PreparedPhysicalEvidenceDemand sourceDemand;
    private final PhysicalEvidenceSourceDescriptor sourceDescriptor;
    private final PhysicalEvidenceSnapshotLimits limits;
    private final PhysicalEvidenceSnapshotReceipt receipt;
    private final NavigableMap<ColumnAddress, CapturedPhysicalEvidenceColumn> columns;
    private final NavigableMap<ChunkAddress, CapturedPhysicalEvidenceChunk> chunks;
    private final String columnIndexRootSha256;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    /**
     * Sealed so that only PhysicalEvidenceSnapshotCompiler.SnapshotIssueProof can implement it.
     * Calling issue therefore requires an instance of that type.
     */
    sealed interface IssueProof permits PhysicalEvidenceSnapshotCompiler.SnapshotIssueProof {}

    private CapturedPhysicalEvidenceSnapshot(
            PreparedPhysicalEvidenceDemand sourceDemand,
            PhysicalEvidenceSourceDescriptor sourceDescriptor,
            PhysicalEvidenceSnapshotLimits limits,
            PhysicalEvidenceSnapshotReceipt receipt,
            Collection<CapturedPhysicalEvidenceColumn> columns,
            Collection<CapturedPhysicalEvidenceChunk> chunks) {
        this.sourceDemand = Objects.requireNonNull(sourceDemand, "sourceDemand");
        this.sourceDescriptor = Objects.requireNonNull(sourceDescriptor, "sourceDescriptor");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Any single mismatch between the receipt and the demand, descriptor or limits rejects the
        // whole snapshot. This includes a failure outcome, a different route revision or any
        // differing count or root.
        if (receipt.outcome() != PhysicalEvidenceSnapshotFailure.NONE
                || receipt.routeRevision() != sourceDemand.receipt().routeRevision()
                || receipt.demandChunksSubmitted() != sourceDemand.chunkCount()
                || receipt.demandColumnsSubmitted() != sourceDemand.columnCount()
                || receipt.demandedCellsSubmitted() != sourceDemand.uniqueCellCount()
                || !receipt.demandRootSha256().equals(sourceDemand.rootSha256())
                || !receipt.demandReceiptRootSha256().equals(sourceDemand.receipt().rootSha256())
                || !receipt.demandColumnIndexRootSha256().equals(sourceDemand.columnIndexRootSha256())
                || !receipt.demandChunkIndexRootSha256().equals(sourceDemand.chunkIndexRootSha256())
                || !receipt.physicalPlanRootSha256().equals(sourceDemand.physicalPlanRootSha256())
                || !receipt.evidencePolicyRootSha256().equals(sourceDemand.evidencePolicyRootSha256())
                || !receipt.evidenceLimitsRootSha256().equals(sourceDemand.evidenceLimitsRootSha256())
                || !receipt.sourceDescriptorRootSha256().equals(sourceDescriptor.rootSha256())
                || !receipt.snapshotLimitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("physical evidence snapshot binding mismatch");
        }
        Objects.requireNonNull(columns, "columns");
        TreeMap<ColumnAddress, CapturedPhysicalEvidenceColumn> orderedColumns = new TreeMap<>();
        int cellCount = 0;
        for (CapturedPhysicalEvidenceColumn column : columns) {
            Objects.requireNonNull(column, "column");
            // Unlike the chunk constructor, this step does not require one dimension, because
            // columns from several dimensions can share the index. It only rejects a repeated
            // dimension, x and z.
            if (orderedColumns.putIfAbsent(new ColumnAddress(column.dimension(), column.x(), column.z()), column) != null) {
                throw new IllegalArgumentException("duplicate captured evidence column");
            }
            // addExact throws ArithmeticException on overflow, so the total compared with the
            // receipt is never a wrapped value.
            cellCount = Math.addExact(cellCount, column.cellCount());
        }
        Objects.requireNonNull(chunks, "chunks");
        TreeMap<ChunkAddress, CapturedPhysicalEvidenceChunk> orderedChunks = new TreeMap<>();
        int chunkCellCount = 0;
        int columnReferenceCount = 0;
        for (CapturedPhysicalEvidenceChunk value : chunks) {
            Objects.requireNonNull(value, "chunk");
            // A second chunk with the same dimension and chunk key causes a throw.
            if (orderedChunks.putIfAbsent(new ChunkAddress(value.dimension(), value.chunk()), value) != null) {
                throw new IllegalArgumentException("duplicate captured evidence chunk");
            }
            chunkCellCount = Math.addExact(chunkCellCount, value.cellCount());
            // Counts every column that the chunks contain, so it can be compared with the size of
            // the column index.
            columnReferenceCount = Math.addExact(columnReferenceCount, value.columnCount());
        }
        // Example: columns with 10, 20 and 5 cells give cellCount 35. The receipt must then report
        // 3 columns and 35 cells. The chunks together must hold 35 cells across 3 columns, and
        // their count must equal the receipt's chunksCaptured.
        if (orderedColumns.size() != receipt.columnsCaptured()
                || orderedChunks.size() != receipt.chunksCaptured()
                || cellCount != receipt.cellsCaptured()
                || chunkCellCount != cellCount
                || columnReferenceCount != orderedColumns.size()) {
            throw new IllegalArgumentException("physical evidence snapshot receipt mismatch");
        }
        this.columns = Collections.unmodifiableNavigableMap(orderedColumns);
        this.chunks = Collections.unmodifiableNavigableMap(orderedChunks);
        // Hashes the column count and cell total, then each column root in dimension, x, z order.
        // Any added, removed or changed column changes this root.
        CanonicalSha256 columnDigest = new CanonicalSha256("dtc-road-network:captured-physical-evidence-column-index:v1")
                .put(orderedColumns.size())
                .put(cellCount);
        orderedColumns.values().forEach(column -> columnDigest.put(column.rootSha256()));
        this.columnIndexRootSha256 = columnDigest.finish();
        // Also hashes the column count, so chunk sets with the same chunk roots but different
        // column totals produce different roots.
        CanonicalSha256 chunkDigest = new CanonicalSha256("dtc-road-network:captured-physical-evidence-chunk-index:v1")
                .put(orderedChunks.size())
                .put(orderedColumns.size())
                .put(cellCount);
        orderedChunks.values().forEach(chunk -> chunkDigest.put(chunk.rootSha256()));
        this.chunkIndexRootSha256 = chunkDigest.finish();
        // Combines the format version, route revision, upstream demand, plan, policy and limit
        // roots, the descriptor, snapshot-limits and receipt roots, and both index roots into one
        // root.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:captured-physical-evidence-snapshot:v1")
                .put((long) FORMAT_VERSION)
                .put(receipt.routeRevision())
                .put(sourceDemand.rootSha256())
                .put(sourceDemand.physicalPlanRootSha256())
                .put(sourceDemand.evidencePolicyRootSha256())
                .put(sourceDemand.evidenceLimitsRootSha256())
                .put(sourceDescriptor.rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(columnIndexRootSha256)
                .put(chunkIndexRootSha256)
                .finish();
    }

    static CapturedPhysicalEvidenceSnapshot issue(
            IssueProof proof,
            PreparedPhysicalEvidenceDemand sourceDemand,
            PhysicalEvidenceSourceDescriptor sourceDescriptor,
            PhysicalEvidenceSnapshotLimits limits,
            PhysicalEvidenceSnapshotReceipt receipt,
            Collection<CapturedPhysicalEvidenceColumn> columns,
            Collection<CapturedPhysicalEvidenceChunk> chunks) {
        // Only a non-null check is applied to the proof; the constructor then performs all
        // validation.
        Objects.requireNonNull(proof, "proof");
        return new CapturedPhysicalEvidenceSnapshot(
                sourceDemand,
                sourceDescriptor,
                limits,
                receipt,
                columns,
                chunks);
    }

    /**
     * Returns empty if either the column or the cell at that height is missing.
     */
    public Optional<CapturedPhysicalEvidenceCell> cell(String dimension, int x, int y, int z) {
        return column(dimension, x, z).flatMap(column -> column.cell(y));
    }

    public Optional<CapturedPhysicalEvidenceColumn> column(String dimension, int x, int z) {
        // A null dimension throws NullPointerException instead of returning empty.
        return Optional.ofNullable(columns.get(new ColumnAddress(Objects.requireNonNull(dimension, "dimension"), x, z)));
    }

    public Optional<CapturedPhysicalEvidenceChunk> slice(String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunks.get(new ChunkAddress(
                Objects.requireNonNull(dimension, "dimension"),
                Objects.requireNonNull(chunk, "chunk"))));
    }

    public List<CapturedPhysicalEvidenceColumn> columns() { return List.copyOf(columns.values()); }
    public List<CapturedPhysicalEvidenceChunk> slices() { return List.copyOf(chunks.values()); }
    public int columnCount() { return columns.size(); }
    public int chunkCount() { return chunks.size(); }
    /**
     * Read from the receipt, which the constructor checked equals the summed column cell counts.
     */
    public int cellCount() { return receipt.cellsCaptured(); }
    public PhysicalEvidenceSourceDescriptor sourceDescriptor() { return sourceDescriptor; }
    public PhysicalEvidenceSnapshotReceipt receipt() { return receipt; }
    public String demandRootSha256() { return receipt.demandRootSha256(); }
    public String physicalPlanRootSha256() { return receipt.physicalPlanRootSha256(); }
    public String columnIndexRootSha256() { return columnIndexRootSha256; }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Compares by identity, so a demand equal in content but held as a different instance returns
     * false.
     */
    public boolean issuedFor(PreparedPhysicalEvidenceDemand demand) { return sourceDemand == demand; }
    /**
     * These four flags return false for every snapshot, whatever its content.
     */
    public boolean mayLoadChunks() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }

    /**
     * A record ordered by dimension, then x, then z; its equality agrees with that order, so the
     * TreeMap key lookups in column() work.
     */
    private record ColumnAddress(String dimension, int x, int z) implements Comparable<ColumnAddress> {
        @Override
        public int compareTo(ColumnAddress other) {
            int result = dimension.compareTo(other.dimension);
            if (result != 0) return result;
            result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    /**
     * Ordered by dimension and then by the ChunkKey's own ordering, which fixes the order of
     * slices() and of the chunk-index digest.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(other.dimension);
            return result != 0 ? result : chunk.compareTo(other.chunk);
        }
    }
}
