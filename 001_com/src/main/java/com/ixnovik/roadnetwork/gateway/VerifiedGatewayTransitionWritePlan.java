/*
 * Wraps prepared mutation chunks into an immutable plan addressed by dimension and chunk. The
 * constructor validates five input roots, rejects two chunks with the same address and sums their
 * mutations. It checks that sum and the chunk count against the receipt, then digests the chunk
 * roots into a chunk index root. That root, the input roots and the receipt root are combined into
 * a plan root. issue() sets the merged flag from the proof's type, and that flag chooses the
 * root's domain label. Read methods look chunks up by address, and materializationAuthorized
 * always reports false.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Immutable, globally addressed result of a verified gateway transition write plan. */
public final class VerifiedGatewayTransitionWritePlan {
    /** Package-private proof sealing ordinary and merged write-plan issuance. */
    sealed interface IssueProof permits GatewayTransitionWritePlanner.WriteIssueProof,
            GatewayTransitionWritePlanMerger.MergeIssueProof {
    }

    /**
     * Map key ordered by dimension string, then chunk key; this order fixes chunks() and the chunk
     * index digest.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            final int dimensionComparison = dimension.compareTo(other.dimension);
            return dimensionComparison != 0 ? dimensionComparison
                    : chunk.compareTo(other.chunk);
        }
    }

    private final String transitionPlanRootSha256;
    private final String attachmentSetRootSha256;
    private final String routeSurfacePlanRootSha256;
    private final String geometryPolicyRootSha256;
    private final String limitsRootSha256;
    /**
     * True only when issued with a MergeIssueProof; it switches the root digest's domain label, so
     * identical inputs yield different roots for merged and ordinary plans.
     */
    private final boolean multiCityMerged;
    private final GatewayTransitionWriteReceipt receipt;
    private final NavigableMap<Address, GatewayTransitionMutationChunk> chunks;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    private VerifiedGatewayTransitionWritePlan(String transitionPlanRootSha256,
            String attachmentSetRootSha256, String routeSurfacePlanRootSha256,
            String geometryPolicyRootSha256, String limitsRootSha256, boolean multiCityMerged,
            GatewayTransitionWriteReceipt receipt, Collection<GatewayTransitionMutationChunk>
            submittedChunks) {
        this.transitionPlanRootSha256 = requireRoot(transitionPlanRootSha256,
                "transitionPlanRootSha256");
        this.attachmentSetRootSha256 = requireRoot(attachmentSetRootSha256,
                "attachmentSetRootSha256");
        this.routeSurfacePlanRootSha256 = requireRoot(routeSurfacePlanRootSha256,
                "routeSurfacePlanRootSha256");
        this.geometryPolicyRootSha256 = requireRoot(geometryPolicyRootSha256,
                "geometryPolicyRootSha256");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
        this.multiCityMerged = multiCityMerged;
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(submittedChunks, "chunks");
        // The TreeMap canonicalises submission order, so the same chunks in any order give the
        // same digests.
        final TreeMap<Address, GatewayTransitionMutationChunk> canonical = new TreeMap<>();
        int mutations = 0;
        for (GatewayTransitionMutationChunk chunk : submittedChunks) {
            Objects.requireNonNull(chunk, "chunk");
            // A second chunk at an already seen dimension and chunk address aborts construction.
            if (canonical.putIfAbsent(new Address(chunk.dimension(), chunk.chunk()), chunk)
                    != null) {
                throw new IllegalArgumentException(
                        "duplicate gateway transition mutation chunk");
            }
            // addExact throws on int overflow instead of producing a wrapped total to compare with
            // the receipt.
            mutations = Math.addExact(mutations, chunk.mutations().size());
        }
        // Chunk and mutation counts must match the receipt, and submitted, examined and compiled
        // transition counts must all be equal; sections and cells are not checked at this stage.
        if (canonical.size() != receipt.chunksIndexed()
                || mutations != receipt.mutationsCompiled()
                || receipt.transitionsSubmitted() != receipt.transitionsExamined()
                || receipt.transitionsExamined() != receipt.transitionsCompiled()) {
            throw new IllegalArgumentException("incomplete gateway transition write receipt");
        }
        this.chunks = Collections.unmodifiableNavigableMap(canonical);
        // Hashes the chunk count, the mutation total, then each chunk's own root in ascending
        // address order.
        final CanonicalSha256 chunkIndex = new CanonicalSha256(
                "dtc-road-network:gateway-transition-mutation-chunk-index:v2")
                .put(canonical.size()).put(mutations);
        canonical.values().forEach(chunk -> chunkIndex.put(chunk.rootSha256()));
        this.chunkIndexRootSha256 = chunkIndex.finish();
        // The domain label depends on multiCityMerged; the five roots, receipt root and chunk
        // index root follow in a fixed order.
        this.rootSha256 = new CanonicalSha256(multiCityMerged
                ? "dtc-road-network:verified-multi-city-gateway-transition-write-plan:v1"
                : "dtc-road-network:verified-gateway-transition-write-plan:v2")
                .put(this.transitionPlanRootSha256).put(this.attachmentSetRootSha256)
                .put(this.routeSurfacePlanRootSha256).put(this.geometryPolicyRootSha256)
                .put(this.limitsRootSha256).put(receipt.rootSha256())
                .put(this.chunkIndexRootSha256).finish();
    }

    /**
     * The proof must be non-null, and its runtime type alone decides the merged flag passed to the
     * constructor.
     */
    static VerifiedGatewayTransitionWritePlan issue(IssueProof proof,
            String transitionPlanRootSha256,
            String attachmentSetRootSha256, String routeSurfacePlanRootSha256,
            String geometryPolicyRootSha256, String limitsRootSha256,
            GatewayTransitionWriteReceipt receipt,
            Collection<GatewayTransitionMutationChunk> chunks) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedGatewayTransitionWritePlan(transitionPlanRootSha256,
                attachmentSetRootSha256, routeSurfacePlanRootSha256, geometryPolicyRootSha256,
                limitsRootSha256, proof instanceof GatewayTransitionWritePlanMerger
                .MergeIssueProof, receipt, chunks);
    }

    /** Returns a chunk by dimension and chunk coordinate. */
    public Optional<GatewayTransitionMutationChunk> chunk(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        // Null arguments throw NullPointerException; an unknown address yields an empty Optional.
        return Optional.ofNullable(chunks.get(new Address(dimension, chunk)));
    }

    /** Returns all chunks in ascending dimension and chunk order. */
    public List<GatewayTransitionMutationChunk> chunks() {
        // Returns an immutable snapshot in address order.
        return List.copyOf(chunks.values());
    }

    /** Returns the mutations addressed to a chunk, or an empty list. */
    public List<PreparedGatewayTransitionMutation> mutationsInChunk(String dimension,
            ChunkKey chunk) {
        // Reuses chunk(), so null arguments throw here too; an absent chunk maps to an empty list.
        return chunk(dimension, chunk)
                .map(GatewayTransitionMutationChunk::mutations)
                .orElseGet(List::of);
    }

    public int chunkCount() {
        return chunks.size();
    }

    public int totalMutations() {
        // Reads the receipt count, which the constructor checked equals the summed mutations of
        // all chunks.
        return receipt.mutationsCompiled();
    }

    public String transitionPlanRootSha256() {
        return transitionPlanRootSha256;
    }

    public String attachmentSetRootSha256() {
        return attachmentSetRootSha256;
    }

    public String routeSurfacePlanRootSha256() {
        return routeSurfacePlanRootSha256;
    }

    public String geometryPolicyRootSha256() {
        return geometryPolicyRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public boolean multiCityMerged() {
        return multiCityMerged;
    }

    public GatewayTransitionWriteReceipt receipt() {
        return receipt;
    }

    public String chunkIndexRootSha256() {
        return chunkIndexRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** Returns false: this stage prepares mutations without applying them. */
    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Throws IllegalArgumentException, naming the field, when the value is not accepted by
     * CanonicalSha256.isSha256.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + label);
        }
        return value;
    }
}
