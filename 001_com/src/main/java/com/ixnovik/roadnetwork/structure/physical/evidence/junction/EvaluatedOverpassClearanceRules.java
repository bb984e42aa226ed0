/*
 * Assembles the final rules verdict for a whole prepared demand and the snapshot captured for it:
 * a receipt, limits and one evaluated chunk per demand chunk. The constructor first checks that
 * the snapshot was issued for the demand and that the receipt reports no failure, full counts and
 * every upstream root recorded in the demand and snapshot receipts. It then walks the chunks in
 * order, pairing each by identity with the demand and snapshot slices at the same index, requiring
 * strictly ascending addresses, summing cell counts and digesting chunk roots into an index root
 * that must equal the receipt's. Lookups through slice and cell use the address map built during
 * that walk.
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

/**
 * Verdict bound to an exact captured snapshot. It grants no world access,
 * chunk loading, persistence, or materialization.
 */
public final class EvaluatedOverpassClearanceRules {
    public static final int FORMAT_VERSION = 1;

    private final PreparedOverpassClearanceDemand sourceDemand;
    private final CapturedOverpassClearanceSnapshot sourceSnapshot;
    private final OverpassClearanceRulesLimits limits;
    private final OverpassClearanceRulesReceipt receipt;
    private final List<EvaluatedOverpassClearanceChunk> chunks;
    private final Map<ChunkAddress, EvaluatedOverpassClearanceChunk> chunkIndex;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    /**
     * Sealed marker so that only the verifier's RulesIssueProof can stand behind a call to issue.
     */
    sealed interface IssueProof
            permits OverpassClearanceRulesVerifier.RulesIssueProof { }

    private EvaluatedOverpassClearanceRules(
            PreparedOverpassClearanceDemand sourceDemand,
            CapturedOverpassClearanceSnapshot sourceSnapshot,
            OverpassClearanceRulesLimits limits,
            OverpassClearanceRulesReceipt receipt,
            Collection<EvaluatedOverpassClearanceChunk> chunks) {
        this.sourceDemand = Objects.requireNonNull(sourceDemand, "sourceDemand");
        this.sourceSnapshot = Objects.requireNonNull(sourceSnapshot, "sourceSnapshot");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The upstream receipts supply the route revision, counts and roots that the rules receipt
        // must repeat exactly.
        OverpassClearanceReceipt demandReceipt = sourceDemand.receipt();
        OverpassClearanceSnapshotReceipt sourceReceipt = sourceSnapshot.receipt();
        // The examined and evaluated counters must both equal the demand totals, so a receipt that
        // skipped or failed any chunk or cell is refused; each root comparison ties the receipt to
        // one exact upstream artifact.
        if (!sourceSnapshot.issuedFor(sourceDemand)
                || receipt.outcome() != OverpassClearanceRulesFailure.NONE
                || receipt.routeRevision() != demandReceipt.routeRevision()
                || receipt.demandChunksSubmitted() != sourceDemand.chunkCount()
                || receipt.demandCellsSubmitted() != sourceDemand.cellCount()
                || receipt.snapshotChunksSubmitted() != sourceSnapshot.chunkCount()
                || receipt.snapshotCellsSubmitted() != sourceSnapshot.cellCount()
                || receipt.chunksExamined() != sourceDemand.chunkCount()
                || receipt.cellsExamined() != sourceDemand.cellCount()
                || receipt.chunksEvaluated() != sourceDemand.chunkCount()
                || receipt.cellsEvaluated() != sourceDemand.cellCount()
                || !receipt.demandRootSha256().equals(sourceDemand.rootSha256())
                || !receipt.demandReceiptRootSha256().equals(demandReceipt.rootSha256())
                || !receipt.demandChunkIndexRootSha256()
                        .equals(sourceDemand.chunkIndexRootSha256())
                || !receipt.snapshotRootSha256().equals(sourceSnapshot.rootSha256())
                || !receipt.snapshotReceiptRootSha256().equals(sourceReceipt.rootSha256())
                || !receipt.snapshotChunkIndexRootSha256()
                        .equals(sourceSnapshot.chunkIndexRootSha256())
                || !receipt.sourceDescriptorRootSha256()
                        .equals(sourceSnapshot.sourceDescriptorRootSha256())
                || !receipt.snapshotLimitsRootSha256()
                        .equals(sourceReceipt.snapshotLimitsRootSha256())
                || !receipt.junctionSetRootSha256().equals(demandReceipt.junctionSetRootSha256())
                || !receipt.junctionArtifactSha256()
                        .equals(demandReceipt.junctionArtifactSha256())
                || !receipt.verifiedTopologyRootSha256()
                        .equals(demandReceipt.verifiedTopologyRootSha256())
                || !receipt.graphRootSha256().equals(demandReceipt.graphRootSha256())
                || !receipt.engineeringRootSha256()
                        .equals(demandReceipt.engineeringRootSha256())
                || !receipt.alignmentRootSha256()
                        .equals(demandReceipt.alignmentRootSha256())
                || !receipt.physicalPlanRootSha256()
                        .equals(demandReceipt.physicalPlanRootSha256())
                || !receipt.physicalChunkIndexRootSha256()
                        .equals(demandReceipt.physicalChunkIndexRootSha256())
                || !receipt.physicalManifestSetRootSha256()
                        .equals(demandReceipt.physicalManifestSetRootSha256())
                || !receipt.demandLimitsRootSha256().equals(demandReceipt.limitsRootSha256())
                || !receipt.rulesLimitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("evaluated overpass clearance rules binding mismatch");
        }
        // The receipt is checked before the chunks, so a binding mismatch is reported even when
        // chunks is null.
        Objects.requireNonNull(chunks, "chunks");
        // List.copyOf keeps the caller's iteration order, which must already match the demand
        // slice order, and throws NullPointerException on a null element.
        List<EvaluatedOverpassClearanceChunk> chunkList = List.copyOf(chunks);
        List<OverpassClearanceChunk> demandChunks = sourceDemand.slices();
        List<CapturedOverpassClearanceChunk> snapshotChunks = sourceSnapshot.slices();
        // The evaluated list, both source slice lists and the receipt's chunk count must all agree
        // before chunks are paired by position.
        if (chunkList.size() != demandChunks.size()
                || chunkList.size() != snapshotChunks.size()
                || chunkList.size() != receipt.chunksEvaluated()) {
            throw new IllegalArgumentException("evaluated overpass clearance chunk count mismatch");
        }
        Map<ChunkAddress, EvaluatedOverpassClearanceChunk> index =
                new HashMap<>(chunkList.size());
        // The index digest header holds the chunk count and the evaluated cell count; each chunk
        // root is appended after it in list order.
        CanonicalSha256 indexDigest = new CanonicalSha256(
                        "dtc-road-network:evaluated-overpass-clearance-chunk-index:v1")
                .put(1L)
                .put(chunkList.size())
                .put(receipt.cellsEvaluated());
        ChunkAddress previousAddress = null;
        // Summed with Math.addExact, so an int overflow throws ArithmeticException instead of
        // wrapping.
        int cellTotal = 0;
        for (int index0 = 0; index0 < chunkList.size(); index0++) {
            EvaluatedOverpassClearanceChunk chunk =
                    Objects.requireNonNull(chunkList.get(index0), "chunk");
            ChunkAddress address = new ChunkAddress(chunk.dimension(), chunk.chunk());
            // Each chunk must wrap the demand and snapshot slices at its own index and sort
            // strictly after the previous address, by dimension first and then ChunkKey order.
            if (!chunk.evaluatedFor(
                            demandChunks.get(index0), snapshotChunks.get(index0))
                    || (previousAddress != null
                            && compare(previousAddress, address) >= 0)) {
                throw new IllegalArgumentException("invalid evaluated overpass clearance chunk");
            }
            // A non-null result means two chunks share a dimension and ChunkKey, which is
            // rejected.
            if (index.putIfAbsent(address, chunk) != null) {
                throw new IllegalArgumentException("invalid evaluated overpass clearance chunk");
            }
            cellTotal = Math.addExact(cellTotal, chunk.cellCount());
            indexDigest.put(chunk.rootSha256());
            previousAddress = address;
        }
        // Example: chunks of 3 and 5 cells give cellTotal 8, which must equal
        // receipt.cellsEvaluated(); the binding check has already tied that value to the demand
        // cell count.
        if (cellTotal != receipt.cellsEvaluated()) {
            throw new IllegalArgumentException("evaluated overpass clearance cell count mismatch");
        }
        // chunkList is already an unmodifiable copy, so it is stored as is.
        this.chunks = chunkList;
        this.chunkIndex = Map.copyOf(index);
        this.chunkIndexRootSha256 = indexDigest.finish();
        // The recomputed index root must equal the one the receipt recorded, tying the receipt to
        // this exact chunk sequence.
        if (!receipt.evaluatedChunkIndexRootSha256().equals(chunkIndexRootSha256)) {
            throw new IllegalArgumentException("evaluated overpass clearance chunk root mismatch");
        }
        // Binds the demand, snapshot, source-descriptor, limits, receipt and chunk-index roots;
        // the four trailing booleans record fixed flags, three true and one false.
        this.rootSha256 = new CanonicalSha256(
                        "dtc-road-network:evaluated-overpass-clearance-rules:v1")
                .put(1L)
                .put(1L)
                .put(sourceDemand.rootSha256())
                .put(sourceSnapshot.rootSha256())
                .put(sourceSnapshot.sourceDescriptorRootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(chunkIndexRootSha256)
                .put(true)
                .put(true)
                .put(true)
                .put(false)
                .finish();
    }

    static EvaluatedOverpassClearanceRules issue(
            IssueProof proof,
            PreparedOverpassClearanceDemand sourceDemand,
            CapturedOverpassClearanceSnapshot sourceSnapshot,
            OverpassClearanceRulesLimits limits,
            OverpassClearanceRulesReceipt receipt,
            Collection<EvaluatedOverpassClearanceChunk> chunks) {
        Objects.requireNonNull(proof, "proof");
        return new EvaluatedOverpassClearanceRules(
                sourceDemand,
                sourceSnapshot,
                limits,
                receipt,
                chunks);
    }

    /**
     * Index root for zero chunks and zero cells, using the same domain tag and leading 1L as the
     * constructor's index digest, with no chunk roots appended.
     */
    static String emptyChunkIndexRoot() {
        return new CanonicalSha256(
                        "dtc-road-network:evaluated-overpass-clearance-chunk-index:v1")
                .put(1L)
                .put(0L)
                .put(0L)
                .finish();
    }

    /**
     * Both arguments must be non-null; an address with no evaluated chunk yields empty.
     */
    public Optional<EvaluatedOverpassClearanceChunk> slice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunkIndex.get(new ChunkAddress(dimension, chunk)));
    }

    /**
     * Picks the chunk with ChunkKey.containing(x, z) and then asks it for the exact cell, so y
     * plays no part in choosing the chunk.
     */
    public Optional<EvaluatedOverpassClearanceCell> cell(
            String dimension, int x, int y, int z) {
        return slice(dimension, ChunkKey.containing(x, z)).flatMap(chunk -> chunk.cell(x, y, z));
    }

    public List<EvaluatedOverpassClearanceChunk> slices() { return chunks; }
    public int chunkCount() { return chunks.size(); }
    /**
     * Returns the receipt's count, which the constructor proved equal to the sum of the chunk cell
     * counts.
     */
    public int cellCount() { return receipt.cellsEvaluated(); }
    public OverpassClearanceRulesReceipt receipt() { return receipt; }
    public PhysicalEvidenceSourceDescriptor sourceDescriptor() {
        return sourceSnapshot.sourceDescriptor();
    }
    public String demandRootSha256() { return receipt.demandRootSha256(); }
    public String snapshotRootSha256() { return receipt.snapshotRootSha256(); }
    public String sourceDescriptorRootSha256() {
        return receipt.sourceDescriptorRootSha256();
    }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Identity check against the exact demand and snapshot objects passed at construction.
     */
    public boolean issuedFor(
            PreparedOverpassClearanceDemand sourceDemand,
            CapturedOverpassClearanceSnapshot sourceSnapshot) {
        return this.sourceDemand == sourceDemand && this.sourceSnapshot == sourceSnapshot;
    }
    /**
     * Fixed flags: evaluation passed, while source authentication, safety verification, world
     * access, chunk loading, persistence and materialization are all reported false.
     */
    public boolean rulesSatisfied() { return true; }
    public boolean dryAirEvaluated() { return true; }
    public boolean waterEvaluated() { return true; }
    public boolean trustedCaptureRequired() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Orders by the dimension string, then by ChunkKey's own compareTo; the constructor requires
     * strictly ascending results.
     */
    private static int compare(ChunkAddress first, ChunkAddress second) {
        int result = first.dimension.compareTo(second.dimension);
        return result != 0 ? result : first.chunk.compareTo(second.chunk);
    }

    /**
     * Record equality over dimension and ChunkKey makes this the hash key for chunkIndex.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) { }
}
