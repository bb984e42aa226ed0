/*
 * Holds one immutable, hash-sealed set of overpass clearance chunks and ties it to the exact
 * source objects it was built from. Only the package-private issue path can create it, and issue
 * needs a proof token. The constructor then checks that each source artifact was issued for the
 * ones before it and that every root hash in the receipt matches the live object. Chunks must
 * arrive sorted by dimension and then by chunk key, with no duplicates. They are indexed for
 * lookup, and their roots are folded into an index hash that must equal the receipt's. A final
 * root hash seals all source roots, the index root and fixed flag values, after which the query
 * methods read chunks and cells by coordinates.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.EvaluatedPhysicalEvidenceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceSourceDescriptor;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.CapturedOverpassClearanceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.EvaluatedOverpassClearanceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.PreparedOverpassClearanceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class BoundOverpassClearance {
    public static final int FORMAT_VERSION = 1;

    /**
     * Only OverpassClearanceBindingCompiler.BindingIssueProof can implement this type, so only
     * code able to obtain such a proof can pass the non-null check in issue.
     */
    sealed interface IssueProof permits OverpassClearanceBindingCompiler.BindingIssueProof {}
    private final DecodedJunctionPlanSet sourceJunctions;
    private final VerifiedJunctionTopology sourceTopology;
    private final PhysicalStructurePlan sourcePhysicalPlan;
    private final PreparedPhysicalEvidenceDemand genericDemand;
    private final CapturedPhysicalEvidenceSnapshot genericSnapshot;
    private final EvaluatedPhysicalEvidenceRules genericRules;
    private final PreparedOverpassClearanceDemand underdeckDemand;
    private final CapturedOverpassClearanceSnapshot underdeckSnapshot;
    private final EvaluatedOverpassClearanceRules underdeckRules;
    private final OverpassClearanceBindingLimits limits;
    private final OverpassClearanceBindingReceipt receipt;
    private final List<BoundOverpassClearanceChunk> chunks;
    /**
     * Lookup by dimension plus chunk key, built from the same validated list as chunks and frozen
     * with Map.copyOf.
     */
    private final Map<ChunkAddress, BoundOverpassClearanceChunk> chunkIndex;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    private BoundOverpassClearance(DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology, PhysicalStructurePlan physicalPlan, PreparedPhysicalEvidenceDemand genericDemand, CapturedPhysicalEvidenceSnapshot genericSnapshot, EvaluatedPhysicalEvidenceRules genericRules, PreparedOverpassClearanceDemand underdeckDemand, CapturedOverpassClearanceSnapshot underdeckSnapshot, EvaluatedOverpassClearanceRules underdeckRules, OverpassClearanceBindingLimits limits, OverpassClearanceBindingReceipt receipt, Collection<BoundOverpassClearanceChunk> chunks) {
        this.sourceJunctions = Objects.requireNonNull(junctions, "junctions");
        this.sourceTopology = Objects.requireNonNull(topology, "topology");
        this.sourcePhysicalPlan = Objects.requireNonNull(physicalPlan, "physical");
        this.genericDemand = Objects.requireNonNull(genericDemand, "genericDemand");
        this.genericSnapshot = Objects.requireNonNull(genericSnapshot, "genericSnapshot");
        this.genericRules = Objects.requireNonNull(genericRules, "genericRules");
        this.underdeckDemand = Objects.requireNonNull(underdeckDemand, "underdeckDemand");
        this.underdeckSnapshot = Objects.requireNonNull(underdeckSnapshot, "underdeckSnapshot");
        this.underdeckRules = Objects.requireNonNull(underdeckRules, "underdeckRules");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Rejects any receipt whose outcome is not NONE. It checks both issue chains: the
        // underdeck demand for the junctions, topology and plan, then snapshot for demand and
        // rules for both; the generic chain is checked against the physical plan. Both snapshots
        // must hold the very same source descriptor instance (reference comparison). Every root
        // recorded in the receipt must also equal the matching live object's root, so a receipt
        // cannot be paired with other inputs.
        if (receipt.outcome() != OverpassClearanceBindingFailure.NONE || !underdeckDemand.issuedFor(junctions, topology, physicalPlan) || !underdeckSnapshot.issuedFor(underdeckDemand) || !underdeckRules.issuedFor(underdeckDemand, underdeckSnapshot) || !genericDemand.issuedFor(physicalPlan) || !genericSnapshot.issuedFor(genericDemand) || !genericRules.issuedFor(physicalPlan, genericDemand, genericSnapshot) || genericSnapshot.sourceDescriptor() != underdeckSnapshot.sourceDescriptor() || !receipt.junctionSetRootSha256().equals(junctions.binding().setRootSha256()) || !receipt.junctionArtifactSha256().equals(junctions.artifactSha256()) || !receipt.verifiedTopologyRootSha256().equals(topology.rootSha256()) || !receipt.physicalPlanRootSha256().equals(physicalPlan.rootSha256()) || !receipt.genericDemandRootSha256().equals(genericDemand.rootSha256()) || !receipt.genericSnapshotRootSha256().equals(genericSnapshot.rootSha256()) || !receipt.genericRulesRootSha256().equals(genericRules.rootSha256()) || !receipt.underdeckDemandRootSha256().equals(underdeckDemand.rootSha256()) || !receipt.underdeckSnapshotRootSha256().equals(underdeckSnapshot.rootSha256()) || !receipt.underdeckRulesRootSha256().equals(underdeckRules.rootSha256()) || !receipt.limitsRootSha256().equals(limits.rootSha256())) throw new IllegalArgumentException("overpass clearance aggregate source mismatch");
        Objects.requireNonNull(chunks, "chunks");
        // List.copyOf fixes the order seen here, so later changes to the caller's collection
        // cannot alter the validated chunks.
        List<BoundOverpassClearanceChunk> copied = List.copyOf(chunks);
        HashMap<ChunkAddress, BoundOverpassClearanceChunk> index = new HashMap<>(copied.size());
        ChunkAddress previous = null;
        int cellCount = 0;
        // The chunk count and the receipt's cell count are hashed before any chunk root, so the
        // same roots under different counts give a different index root.
        CanonicalSha256 indexHash = new CanonicalSha256("dtc-road-network:bound-overpass-clearance-chunk-index:v1").put(1L).put(copied.size()).put(receipt.outputCellsPrepared());
        for (BoundOverpassClearanceChunk chunk : copied) {
            ChunkAddress address = new ChunkAddress(Objects.requireNonNull(chunk, "chunk").dimension(), chunk.chunk());
            // Because && binds tighter than ||, this rejects a chunk when it does not sort
            // strictly after the previous one, or when its address is already indexed. For
            // example, two chunks both at ("a", k) give compare 0, which is rejected; ("b", k)
            // followed by ("a", k) is rejected as out of order.
            if (previous != null && compare(previous, address) >= 0 || index.putIfAbsent(address, chunk) != null) throw new IllegalArgumentException("non-canonical overpass clearance chunks");
            // addExact throws ArithmeticException on int overflow instead of wrapping to a count
            // that might match the receipt by accident.
            cellCount = Math.addExact(cellCount, chunk.cellCount());
            indexHash.put(chunk.rootSha256());
            previous = address;
        }
        // The list size and the summed cell count must both equal what the receipt says was
        // prepared; for example, 3 chunks of 10, 20 and 5 cells need a receipt of 3 chunks and 35
        // cells.
        if (copied.size() != receipt.outputChunksPrepared() || cellCount != receipt.outputCellsPrepared()) throw new IllegalArgumentException("overpass clearance aggregate count mismatch");
        this.chunks = copied;
        this.chunkIndex = Map.copyOf(index);
        this.chunkIndexRootSha256 = indexHash.finish();
        // The recomputed index root must match the receipt, which binds the receipt to these exact
        // chunk roots in this order.
        if (!chunkIndexRootSha256.equals(receipt.outputChunkIndexRootSha256())) throw new IllegalArgumentException("overpass clearance aggregate index mismatch");
        // The root covers every source root, the shared source descriptor's root, the limits, the
        // receipt and the index root, then a fixed sequence of boolean values, so any change to an
        // input or chunk changes this hash.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:bound-overpass-clearance:v1").put(1L).put(junctions.binding().setRootSha256()).put(junctions.artifactSha256()).put(topology.rootSha256()).put(physicalPlan.rootSha256()).put(genericDemand.rootSha256()).put(genericSnapshot.rootSha256()).put(genericRules.rootSha256()).put(underdeckDemand.rootSha256()).put(underdeckSnapshot.rootSha256()).put(underdeckRules.rootSha256()).put(genericSnapshot.sourceDescriptor().rootSha256()).put(limits.rootSha256()).put(receipt.rootSha256()).put(chunkIndexRootSha256).put(true).put(true).put(true).put(true).put(false).finish();
    }

    /**
     * The proof is only checked for null; all real validation happens in the constructor, which
     * throws IllegalArgumentException on any mismatch.
     */
    static BoundOverpassClearance issue(IssueProof proof, DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology, PhysicalStructurePlan physicalPlan, PreparedPhysicalEvidenceDemand genericDemand, CapturedPhysicalEvidenceSnapshot genericSnapshot, EvaluatedPhysicalEvidenceRules genericRules, PreparedOverpassClearanceDemand underdeckDemand, CapturedOverpassClearanceSnapshot underdeckSnapshot, EvaluatedOverpassClearanceRules underdeckRules, OverpassClearanceBindingLimits limits, OverpassClearanceBindingReceipt receipt, Collection<BoundOverpassClearanceChunk> chunks) {
        Objects.requireNonNull(proof, "proof");
        return new BoundOverpassClearance(junctions, topology, physicalPlan, genericDemand, genericSnapshot, genericRules, underdeckDemand, underdeckSnapshot, underdeckRules, limits, receipt, chunks);
    }

    /**
     * Builds an index hash for zero chunks and zero cells, using the same domain tag and leading
     * 1L as the constructor's index hash.
     */
    static String emptyChunkIndexRoot() { return new CanonicalSha256("dtc-road-network:bound-overpass-clearance-chunk-index:v1").put(1L).put(0L).put(0L).finish(); }
    /**
     * Exact lookup of one chunk; returns empty when no chunk was bound at that address, and throws
     * on null arguments.
     */
    public Optional<BoundOverpassClearanceChunk> slice(String dimension, ChunkKey chunk) { Objects.requireNonNull(dimension, "dimension"); Objects.requireNonNull(chunk, "chunk"); return Optional.ofNullable(chunkIndex.get(new ChunkAddress(dimension, chunk))); }
    /**
     * Only x and z choose the chunk through ChunkKey.containing; y is passed on to the chunk's own
     * cell lookup. The result is empty if either the chunk or the cell is absent.
     */
    public Optional<BoundOverpassClearanceCell> cell(String dimension, int x, int y, int z) { return slice(dimension, ChunkKey.containing(x, z)).flatMap(chunk -> chunk.cell(x, y, z)); }
    /**
     * The immutable list, in the canonical dimension-then-chunk order enforced at construction.
     */
    public List<BoundOverpassClearanceChunk> slices() { return chunks; }
    public int chunkCount() { return chunks.size(); }
    /**
     * Read from the receipt; the constructor has already checked that it equals the sum of the
     * chunks' cell counts.
     */
    public int cellCount() { return receipt.outputCellsPrepared(); }
    public int underdeckCellCount() { return receipt.underdeckCellsBound(); }
    public int headroomCellCount() { return receipt.headroomCellsBound(); }
    public OverpassClearanceBindingReceipt receipt() { return receipt; }
    /**
     * The generic snapshot's descriptor; the constructor checked that it is the same instance the
     * underdeck snapshot holds.
     */
    public PhysicalEvidenceSourceDescriptor sourceDescriptor() { return genericSnapshot.sourceDescriptor(); }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Compares by reference, so a structurally equal but separately built source object gives
     * false.
     */
    public boolean issuedFor(DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology, PhysicalStructurePlan physicalPlan, PreparedPhysicalEvidenceDemand genericDemand, CapturedPhysicalEvidenceSnapshot genericSnapshot, EvaluatedPhysicalEvidenceRules genericRules, PreparedOverpassClearanceDemand underdeckDemand, CapturedOverpassClearanceSnapshot underdeckSnapshot, EvaluatedOverpassClearanceRules underdeckRules) { return sourceJunctions == junctions && sourceTopology == topology && sourcePhysicalPlan == physicalPlan && this.genericDemand == genericDemand && this.genericSnapshot == genericSnapshot && this.genericRules == genericRules && this.underdeckDemand == underdeckDemand && this.underdeckSnapshot == underdeckSnapshot && this.underdeckRules == underdeckRules; }
    public boolean issuedFor(DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology, PhysicalStructurePlan physicalPlan) { return sourceJunctions == junctions && sourceTopology == topology && sourcePhysicalPlan == physicalPlan; }
    /**
     * These flag methods return constants, so every instance that passed construction reports the
     * same values whatever its inputs.
     */
    public boolean clearanceBound() { return true; }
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
     * Orders by the dimension string's natural order first, then by ChunkKey's own compareTo; the
     * constructor requires chunks to be strictly ascending under this order.
     */
    private static int compare(ChunkAddress left, ChunkAddress right) { int d = left.dimension.compareTo(right.dimension); return d != 0 ? d : left.chunk.compareTo(right.chunk); }
    /**
     * Record equality and hashing over both components make it usable as the chunk index's map
     * key.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) {}
}
