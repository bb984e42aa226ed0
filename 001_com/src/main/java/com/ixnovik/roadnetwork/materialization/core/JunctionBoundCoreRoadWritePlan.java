/*
 * Holds the complete junction merge output as an immutable map of claim chunks sorted by dimension
 * and then chunk key, together with the digests that identify its inputs. The constructor
 * validates the three input roots and indexes the chunks, rejecting duplicate addresses and chunks
 * over the per-chunk claim limit. It then checks the merge receipt against the inputs and limits,
 * and only after that derives the chunk index digest and the overall root. Instances come only
 * from the package-private issue method, which requires an IssueProof, and the four authorization
 * queries return a fixed false.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Complete junction merge output, held in immutable deterministic chunk order; no world access, persistence, chunk loading, or materialization is admitted.
 */
public final class JunctionBoundCoreRoadWritePlan {
    private final CoreRoadWritePlan basePlan;
    private final String junctionSetRootSha256;
    private final String junctionArtifactSha256;
    private final String verifiedJunctionTopologyRootSha256;
    /**
     * Only the digest of the limits is kept; the limits object itself is read during construction
     * and not stored.
     */
    private final String limitsRootSha256;
    private final CoreJunctionMergeReceipt receipt;
    /**
     * Keyed by Address so iteration follows dimension, then chunk key; this is an unmodifiable
     * view over the private TreeMap built in the constructor.
     */
    private final NavigableMap<Address, CoreJunctionClaimChunk> chunks;
    private final String junctionChunkIndexRootSha256;
    private final String rootSha256;

    /**
     * Proof of issuance.
     *
     * <p>The only permitted implementation is the nested proof class in {@link CoreJunctionClaimCompiler}.</p>
     */
    sealed interface IssueProof permits CoreJunctionClaimCompiler.JunctionIssueProof {}

    /**
     * Orders by dimension string first and chunk key second, so every chunk in dimension "a"
     * precedes any chunk in dimension "b" whatever their keys. TreeMap lookups and duplicate
     * detection both use this comparison.
     */
    private record Address(String dimension, ChunkKey chunk) implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }

    private JunctionBoundCoreRoadWritePlan(CoreRoadWritePlan basePlan, String junctionSetRootSha256,
            String junctionArtifactSha256, String verifiedJunctionTopologyRootSha256, CoreJunctionMergeLimits limits,
            CoreJunctionMergeReceipt receipt, Collection<CoreJunctionClaimChunk> sourceChunks) {
        this.basePlan = Objects.requireNonNull(basePlan, "basePlan");
        this.junctionSetRootSha256 = requireRoot(junctionSetRootSha256, "junctionSetRootSha256");
        this.junctionArtifactSha256 = requireRoot(junctionArtifactSha256, "junctionArtifactSha256");
        this.verifiedJunctionTopologyRootSha256 = requireRoot(verifiedJunctionTopologyRootSha256,
                "verifiedJunctionTopologyRootSha256");
        Objects.requireNonNull(limits, "limits");
        this.limitsRootSha256 = limits.rootSha256();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(sourceChunks, "chunks");
        // Sorting into a TreeMap makes the stored order and the index digest independent of the
        // order of the incoming collection.
        TreeMap<Address, CoreJunctionClaimChunk> ordered = new TreeMap<>();
        int actualClaims = 0;
        for (CoreJunctionClaimChunk chunk : sourceChunks) {
            Objects.requireNonNull(chunk, "chunk");
            // putIfAbsent returns the existing entry when the address is already taken, so a
            // second chunk for the same dimension and key is rejected even if its contents differ.
            if (ordered.putIfAbsent(new Address(chunk.dimension(), chunk.chunk()), chunk) != null) {
                throw new IllegalArgumentException("duplicate junction claim chunk");
            }
            // The cap is checked per chunk here; the total across all chunks is checked later
            // against maxWriteOccurrences in validateReceipt.
            if (chunk.claims().size() > limits.maxClaimsPerChunk()) {
                throw new IllegalArgumentException("junction claim chunk exceeds issued limits");
            }
            // addExact throws ArithmeticException instead of wrapping if the running claim total
            // passes Integer.MAX_VALUE.
            actualClaims = Math.addExact(actualClaims, chunk.claims().size());
        }
        this.chunks = Collections.unmodifiableNavigableMap(ordered);
        // Must run after every field it reads is assigned. validateReceipt compares against
        // basePlan, the three roots, limitsRootSha256, receipt and this.chunks, so calling it
        // earlier would meet null fields.
        validateReceipt(limits, actualClaims);
        // The chunk count and claim total go into the index hash first, followed by each chunk
        // root in Address order.
        CanonicalSha256 index = new CanonicalSha256("dtc-road-network:core-junction-claim-chunk-index:v1")
                .put(ordered.size()).put(actualClaims);
        ordered.values().forEach(chunk -> index.put(chunk.rootSha256()));
        this.junctionChunkIndexRootSha256 = index.finish();
        // Computed only after validation succeeds, combining the base plan root, the three input
        // roots, the limits root, the receipt root and the chunk index digest in that order.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:junction-bound-core-road-write-plan:v1")
                .put(basePlan.rootSha256()).put(this.junctionSetRootSha256).put(this.junctionArtifactSha256)
                .put(this.verifiedJunctionTopologyRootSha256).put(this.limitsRootSha256).put(receipt.rootSha256())
                .put(this.junctionChunkIndexRootSha256).finish();
    }

    /**
     * IssueProof is sealed to a single permitted class, so only code that can create that proof
     * reaches the constructor. A null proof is refused before any other check.
     */
    static JunctionBoundCoreRoadWritePlan issue(IssueProof proof, CoreRoadWritePlan basePlan,
            String junctionSetRootSha256, String junctionArtifactSha256, String topologyRootSha256,
            CoreJunctionMergeLimits limits, CoreJunctionMergeReceipt receipt,
            Collection<CoreJunctionClaimChunk> chunks) {
        Objects.requireNonNull(proof, "proof");
        return new JunctionBoundCoreRoadWritePlan(basePlan, junctionSetRootSha256, junctionArtifactSha256, topologyRootSha256,
                limits, receipt, chunks);
    }

    /**
     * Returns empty when no chunk was compiled for that dimension and key; both arguments must be
     * non-null.
     */
    public Optional<CoreJunctionClaimChunk> junctionSlice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunks.get(new Address(dimension, chunk)));
    }

    public List<CoreJunctionClaimChunk> junctionSlices() {
        // The copy is unmodifiable, follows Address order and holds the same chunk objects as the
        // map.
        return List.copyOf(chunks.values());
    }

    public CoreRoadWritePlan basePlan() {
        return basePlan;
    }

    public String junctionSetRootSha256() {
        return junctionSetRootSha256;
    }

    public String junctionArtifactSha256() {
        return junctionArtifactSha256;
    }

    public String verifiedJunctionTopologyRootSha256() {
        return verifiedJunctionTopologyRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public CoreJunctionMergeReceipt receipt() {
        return receipt;
    }

    public int junctionChunkCount() {
        return chunks.size();
    }

    public int junctionClaimCount() {
        // Read from the receipt; construction has already required it to equal the sum of claims
        // across all chunks.
        return receipt.claimsRetained();
    }

    public String junctionChunkIndexRootSha256() {
        return junctionChunkIndexRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    public boolean vehicleCapable() {
        return basePlan.vehicleCapable();
    }

    /**
     * Fixed false, like the other three authorization queries: this plan grants no persistence,
     * world access, chunk loading or materialization.
     */
    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    private void validateReceipt(CoreJunctionMergeLimits limits, int actualClaims) {
        // Sums the six per-kind retained counts with overflow checks. For example, 3 road surface
        // claims, 1 marking claim and 0 for the rest give 4, which must then equal the claims
        // found in chunks, claimsRetained and writeOccurrencesSubmitted.
        int kindSum = Math.addExact(Math.addExact(Math.addExact(receipt.roadSurfaceClaimsRetained(),
                receipt.pedestrianSurfaceClaimsRetained()),
                Math.addExact(receipt.clearanceClaimsRetained(), receipt.markingClaimsRetained())),
                Math.addExact(receipt.supportClaimsRetained(), receipt.tunnelShellClaimsRetained()));
        // Rejects the receipt unless it names the same five roots and reports every submitted
        // plan, junction, write occurrence and source slice as examined. It must also match the
        // chunk and claim counts actually held and stay within every limit; any single mismatch
        // throws.
        if (!basePlan.rootSha256().equals(receipt.basePlanRootSha256())
                || !junctionSetRootSha256.equals(receipt.junctionSetRootSha256())
                || !junctionArtifactSha256.equals(receipt.junctionArtifactSha256())
                || !verifiedJunctionTopologyRootSha256.equals(receipt.verifiedJunctionTopologyRootSha256())
                || !limitsRootSha256.equals(receipt.limitsRootSha256())
                || receipt.plansExamined() != receipt.plansSubmitted()
                || receipt.junctionsExamined() != receipt.junctionsSubmitted()
                || receipt.writeOccurrencesExamined() != receipt.writeOccurrencesSubmitted()
                || receipt.sourceChunkSlicesExamined() != receipt.sourceChunkSlicesSubmitted()
                || receipt.claimsRetained() != receipt.writeOccurrencesSubmitted()
                || actualClaims != receipt.claimsRetained() || kindSum != actualClaims
                || chunks.size() != receipt.outputChunksCompiled()
                || chunks.size() > limits.maxOutputChunks()
                || actualClaims > limits.maxWriteOccurrences()
                || receipt.affectedCoreClaimsExamined() > limits.maxAffectedCoreClaims()
                || receipt.affectedReservationsExamined() > limits.maxAffectedReservations()
                || receipt.workUnits() > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("incomplete core junction merge receipt");
        }
    }

    /**
     * Rejects any string that CanonicalSha256.isSha256 does not accept, including null in the
     * sense that isSha256 decides, and otherwise returns it unchanged.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
