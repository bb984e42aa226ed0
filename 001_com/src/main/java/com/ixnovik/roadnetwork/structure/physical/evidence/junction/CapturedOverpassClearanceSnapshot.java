/*
 * Assembles a captured overpass clearance snapshot from a prepared demand, a source descriptor,
 * snapshot limits, a receipt and the captured chunks, and serves lookups by chunk and by cell.
 * Construction runs in two stages. First, the receipt must report no failure and repeat every
 * count and root hash of the demand, its receipt, the descriptor and the limits. Then the captured
 * chunks must pair in order with the demand's chunks, ascend strictly by dimension and chunk key,
 * and sum to the receipt's cell count. Only issue reaches the constructor, and it needs an
 * IssueProof, whose sealed type admits only the compiler's proof class.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceSourceDescriptor;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class CapturedOverpassClearanceSnapshot {
    /**
     * Mixed into the root hash as a long, so snapshots of different format versions get different
     * roots.
     */
    public static final int FORMAT_VERSION = 1;

    private final PreparedOverpassClearanceDemand sourceDemand;
    private final PhysicalEvidenceSourceDescriptor sourceDescriptor;
    private final OverpassClearanceSnapshotLimits limits;
    private final OverpassClearanceSnapshotReceipt receipt;
    private final List<CapturedOverpassClearanceChunk> chunks;
    private final Map<ChunkAddress, CapturedOverpassClearanceChunk> chunkIndex;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    /**
     * Sealed so that only OverpassClearanceSnapshotCompiler.SnapshotIssueProof can implement it,
     * which limits which code can produce the proof that issue demands.
     */
    sealed interface IssueProof
            permits OverpassClearanceSnapshotCompiler.SnapshotIssueProof {}

    private CapturedOverpassClearanceSnapshot(
            final PreparedOverpassClearanceDemand sourceDemand,
            final PhysicalEvidenceSourceDescriptor sourceDescriptor,
            final OverpassClearanceSnapshotLimits limits,
            final OverpassClearanceSnapshotReceipt receipt,
            final Collection<CapturedOverpassClearanceChunk> capturedChunks
    ) {
        this.sourceDemand = Objects.requireNonNull(sourceDemand, "sourceDemand");
        this.sourceDescriptor = Objects.requireNonNull(
                sourceDescriptor,
                "sourceDescriptor"
        );
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        final OverpassClearanceReceipt demandReceipt = sourceDemand.receipt();
        // Every count in the receipt must equal the demand's chunk or cell count; for example, a
        // demand of 3 chunks and 40 cells needs 3 in each chunk field and 40 in each cell and
        // observation field. Each root hash in the receipt must equal the one held by the demand,
        // the demand's receipt, the descriptor or the limits, and the outcome must be NONE.
        if (receipt.outcome() != OverpassClearanceSnapshotFailure.NONE
                || receipt.routeRevision() != demandReceipt.routeRevision()
                || receipt.demandChunksSubmitted() != sourceDemand.chunkCount()
                || receipt.demandedCellsSubmitted() != sourceDemand.cellCount()
                || receipt.observationsSubmitted() != sourceDemand.cellCount()
                || receipt.observationsExamined() != sourceDemand.cellCount()
                || receipt.demandChunksExamined() != sourceDemand.chunkCount()
                || receipt.demandCellsExamined() != sourceDemand.cellCount()
                || receipt.chunksCaptured() != sourceDemand.chunkCount()
                || receipt.cellsCaptured() != sourceDemand.cellCount()
                || !receipt.demandRootSha256().equals(sourceDemand.rootSha256())
                || !receipt.demandReceiptRootSha256().equals(demandReceipt.rootSha256())
                || !receipt.demandChunkIndexRootSha256().equals(
                        sourceDemand.chunkIndexRootSha256()
                )
                || !receipt.junctionSetRootSha256().equals(
                        demandReceipt.junctionSetRootSha256()
                )
                || !receipt.junctionArtifactSha256().equals(
                        demandReceipt.junctionArtifactSha256()
                )
                || !receipt.verifiedTopologyRootSha256().equals(
                        demandReceipt.verifiedTopologyRootSha256()
                )
                || !receipt.graphRootSha256().equals(
                        demandReceipt.graphRootSha256()
                )
                || !receipt.engineeringRootSha256().equals(
                        demandReceipt.engineeringRootSha256()
                )
                || !receipt.alignmentRootSha256().equals(
                        demandReceipt.alignmentRootSha256()
                )
                || !receipt.physicalPlanRootSha256().equals(
                        demandReceipt.physicalPlanRootSha256()
                )
                || !receipt.physicalChunkIndexRootSha256().equals(
                        demandReceipt.physicalChunkIndexRootSha256()
                )
                || !receipt.physicalManifestSetRootSha256().equals(
                        demandReceipt.physicalManifestSetRootSha256()
                )
                || !receipt.demandLimitsRootSha256().equals(
                        demandReceipt.limitsRootSha256()
                )
                || !receipt.sourceDescriptorRootSha256().equals(
                        sourceDescriptor.rootSha256()
                )
                || !receipt.snapshotLimitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("overpass clearance snapshot binding mismatch");
        }
        Objects.requireNonNull(capturedChunks, "chunks");
        // Copies in the collection's iteration order, which must already match the demand's
        // slices, because chunks are paired with demand chunks by offset, not by lookup.
        final List<CapturedOverpassClearanceChunk> orderedChunks = List.copyOf(
                capturedChunks
        );
        final List<OverpassClearanceChunk> demandChunks = sourceDemand.slices();
        if (orderedChunks.size() != demandChunks.size()
                || orderedChunks.size() != receipt.chunksCaptured()) {
            throw new IllegalArgumentException("captured overpass clearance chunk count mismatch");
        }
        final var index = new HashMap<ChunkAddress, CapturedOverpassClearanceChunk>(
                orderedChunks.size()
        );
        // The index hash starts with the chunk count and the receipt's cell count, then takes each
        // chunk root in list order.
        final var indexSha256 = new CanonicalSha256(
                "dtc-road-network:captured-overpass-clearance-chunk-index:v1"
        )
                .put(orderedChunks.size())
                .put(receipt.cellsCaptured());
        int aggregateCells = 0;
        ChunkAddress previous = null;
        for (int offset = 0; offset < orderedChunks.size(); offset++) {
            final CapturedOverpassClearanceChunk chunk = Objects.requireNonNull(
                    orderedChunks.get(offset),
                    "chunk"
            );
            final ChunkAddress address = new ChunkAddress(
                    chunk.dimension(),
                    chunk.chunk()
            );
            // Rejects a chunk issued for a different demand chunk instance, one that does not sort
            // strictly after the previous one by dimension and then chunk key, or one whose
            // address repeats.
            if (!chunk.capturedFor(demandChunks.get(offset))
                    || previous != null
                    && compare(previous, address) >= 0
                    || index.putIfAbsent(address, chunk) != null) {
                throw new IllegalArgumentException("invalid captured overpass clearance chunk");
            }
            // addExact throws ArithmeticException rather than wrapping if the summed cell counts
            // overflow int.
            aggregateCells = Math.addExact(aggregateCells, chunk.cellCount());
            indexSha256.put(chunk.rootSha256());
            previous = address;
        }
        // Per-chunk counts must add up to the receipt's total; chunks of 12 and 28 cells need
        // cellsCaptured equal to 40.
        if (aggregateCells != receipt.cellsCaptured()) {
            throw new IllegalArgumentException("captured overpass clearance cell count mismatch");
        }
        this.chunks = orderedChunks;
        this.chunkIndex = Map.copyOf(index);
        this.chunkIndexRootSha256 = indexSha256.finish();
        // The root ties the snapshot to the demand's root, its receipt and its chunk index, then
        // the descriptor, limits, receipt and the chunk index root built above, in this order.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:captured-overpass-clearance-snapshot:v1"
        )
                .put((long) FORMAT_VERSION)
                .put(sourceDemand.rootSha256())
                .put(sourceDemand.receipt().rootSha256())
                .put(sourceDemand.chunkIndexRootSha256())
                .put(sourceDescriptor.rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(chunkIndexRootSha256)
                .finish();
    }

    static CapturedOverpassClearanceSnapshot issue(
            final IssueProof proof,
            final PreparedOverpassClearanceDemand sourceDemand,
            final PhysicalEvidenceSourceDescriptor sourceDescriptor,
            final OverpassClearanceSnapshotLimits limits,
            final OverpassClearanceSnapshotReceipt receipt,
            final Collection<CapturedOverpassClearanceChunk> chunks
    ) {
        // Only the proof's presence is checked here; the sealed IssueProof type is what restricts
        // callers.
        Objects.requireNonNull(proof, "proof");
        return new CapturedOverpassClearanceSnapshot(
                sourceDemand,
                sourceDescriptor,
                limits,
                receipt,
                chunks
        );
    }

    /**
     * Exact lookup by dimension and chunk key; null arguments throw, and a chunk that was not
     * captured gives empty.
     */
    public Optional<CapturedOverpassClearanceChunk> slice(
            final String dimension,
            final ChunkKey chunk
    ) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunkIndex.get(new ChunkAddress(
                dimension,
                chunk
        )));
    }

    public Optional<CapturedOverpassClearanceCell> cell(
            final String dimension,
            final int x,
            final int y,
            final int z
    ) {
        // Finds the chunk holding x and z through ChunkKey.containing, then the cell inside it;
        // the result is empty if either is missing.
        return slice(dimension, ChunkKey.containing(x, z))
                .flatMap(chunk -> chunk.cell(x, y, z));
    }

    public List<CapturedOverpassClearanceChunk> slices() { return chunks; }
    public int chunkCount() { return chunks.size(); }
    /**
     * Read from the receipt; construction already proved it equals the sum of the chunk cell
     * counts.
     */
    public int cellCount() { return receipt.cellsCaptured(); }
    public PhysicalEvidenceSourceDescriptor sourceDescriptor() {
        return sourceDescriptor;
    }
    public OverpassClearanceSnapshotReceipt receipt() { return receipt; }
    public String demandRootSha256() { return receipt.demandRootSha256(); }
    public String demandReceiptRootSha256() {
        return receipt.demandReceiptRootSha256();
    }
    public String demandChunkIndexRootSha256() {
        return receipt.demandChunkIndexRootSha256();
    }
    public String sourceDescriptorRootSha256() {
        return receipt.sourceDescriptorRootSha256();
    }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Identity check against the exact demand instance; the two-argument form also requires the
     * exact descriptor instance.
     */
    public boolean issuedFor(final PreparedOverpassClearanceDemand candidate) {
        return sourceDemand == candidate;
    }
    public boolean issuedFor(
            final PreparedOverpassClearanceDemand candidateDemand,
            final PhysicalEvidenceSourceDescriptor candidateDescriptor
    ) {
        return sourceDemand == candidateDemand
                && sourceDescriptor == candidateDescriptor;
    }
    /**
     * Constant answers: trustedCaptureRequired reports true, and the snapshot claims no source
     * authentication, safety check or water evaluation and grants no world access, chunk loading,
     * persistence or materialization.
     */
    public boolean trustedCaptureRequired() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean waterEvaluated() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Orders by dimension name, then by ChunkKey's own ordering; the constructor uses it to
     * require strictly ascending chunks.
     */
    private static int compare(
            final ChunkAddress first,
            final ChunkAddress second
    ) {
        final int dimensionComparison = first.dimension.compareTo(
                second.dimension
        );
        return dimensionComparison == 0
                ? first.chunk.compareTo(second.chunk)
                : dimensionComparison;
    }

    /**
     * Key for chunkIndex; record equality compares both the dimension and the chunk key.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) {}
}
