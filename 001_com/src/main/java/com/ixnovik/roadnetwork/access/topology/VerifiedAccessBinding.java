/*
 * Records one access plan's verified link to the route graph: its endpoints, cell count, plan
 * root, topology reference and sorted chunk set. Only the verifier can create one, through issue
 * and a sealed proof type. The constructor checks every field and the reference's agreement with
 * the access ID and dimension, then fixes a digest over all of them. Bindings sort by access ID,
 * dimension and that digest. Every authorization query returns false.
 */
package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** One verified plan-to-graph binding with finalized chunk dependencies. */
public final class VerifiedAccessBinding implements Comparable<VerifiedAccessBinding> {
    /**
     * Uses the precomputed root as the last tiebreak, so bindings for the same access and
     * dimension still order deterministically.
     */
    public static final Comparator<VerifiedAccessBinding> CANONICAL_ORDER =
            Comparator.comparing(VerifiedAccessBinding::accessId)
                    .thenComparing(VerifiedAccessBinding::dimension)
                    .thenComparing(VerifiedAccessBinding::rootSha256);

    private final String accessId;
    private final AccessPlanKind planKind;
    private final AccessAuthorization.Mode mode;
    private final String dimension;
    private final AccessAuthorization.BlockPosition sourceConnection;
    private final AccessAuthorization.BlockPosition destinationConnection;
    private final int geometryCellCount;
    private final String planRootSha256;
    private final AccessTopologyReference reference;
    private final List<ChunkKey> chunks;
    private final String chunkContentRootSha256;
    private final String rootSha256;

    /**
     * The sealed IssueProof permits only AccessTopologyVerifier.BindingIssueProof, so only code
     * holding such a proof can construct a binding.
     */
    private VerifiedAccessBinding(
            IssueProof proof, String accessId, AccessPlanKind planKind,
            AccessAuthorization.Mode mode, String dimension,
            AccessAuthorization.BlockPosition sourceConnection,
            AccessAuthorization.BlockPosition destinationConnection,
            int geometryCellCount, String planRootSha256,
            AccessTopologyReference reference, List<ChunkKey> chunks,
            String chunkContentRootSha256) {
        Objects.requireNonNull(proof, "proof");
        this.accessId = requireResourceId(accessId, "accessId");
        this.planKind = Objects.requireNonNull(planKind, "planKind");
        this.mode = Objects.requireNonNull(mode, "mode");
        this.dimension = requireResourceId(dimension, "dimension");
        this.sourceConnection = Objects.requireNonNull(sourceConnection,
                "sourceConnection");
        this.destinationConnection = Objects.requireNonNull(destinationConnection,
                "destinationConnection");
        // A plan must connect two distinct block positions and cover at least one cell.
        if (sourceConnection.equals(destinationConnection)
                || geometryCellCount < 1) {
            throw new IllegalArgumentException("invalid verified access geometry");
        }
        this.geometryCellCount = geometryCellCount;
        this.planRootSha256 = requireRoot(planRootSha256, "planRootSha256");
        this.reference = Objects.requireNonNull(reference, "reference");
        // The reference must describe the same access and dimension, or its attachments would
        // belong to another plan.
        if (!reference.accessId().equals(accessId)
                || !reference.dimension().equals(dimension)) {
            throw new IllegalArgumentException("access topology reference mismatch");
        }
        // Sorting plus distinct canonicalises the chunks. A size change reveals duplicates: [a, b,
        // a] becomes [a, b], and 2 ≠ 3 throws. An empty list also throws.
        this.chunks = chunks.stream().sorted().distinct().toList();
        if (this.chunks.isEmpty() || this.chunks.size() != chunks.size()) {
            throw new IllegalArgumentException("invalid verified access chunks");
        }
        this.chunkContentRootSha256 = requireRoot(chunkContentRootSha256,
                "chunkContentRootSha256");
        // Runs last because calculateRoot reads every field set above.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Package-private factory that passes the proof straight to the constructor.
     */
    static VerifiedAccessBinding issue(IssueProof proof, String accessId,
            AccessPlanKind planKind, AccessAuthorization.Mode mode,
            String dimension,
            AccessAuthorization.BlockPosition sourceConnection,
            AccessAuthorization.BlockPosition destinationConnection,
            int geometryCellCount, String planRootSha256,
            AccessTopologyReference reference, List<ChunkKey> chunks,
            String chunkContentRootSha256) {
        return new VerifiedAccessBinding(proof, accessId, planKind, mode, dimension,
                sourceConnection, destinationConnection, geometryCellCount,
                planRootSha256, reference, chunks, chunkContentRootSha256);
    }

    public String accessId() { return accessId; }
    public AccessPlanKind planKind() { return planKind; }
    public AccessAuthorization.Mode mode() { return mode; }
    public String dimension() { return dimension; }
    public AccessAuthorization.BlockPosition sourceConnection() {
        return sourceConnection;
    }
    public AccessAuthorization.BlockPosition destinationConnection() {
        return destinationConnection;
    }
    public int geometryCellCount() { return geometryCellCount; }
    public String planRootSha256() { return planRootSha256; }
    public AccessTopologyReference reference() { return reference; }
    /**
     * Unmodifiable, since Stream.toList produced it.
     */
    public List<ChunkKey> chunks() { return chunks; }
    public String chunkContentRootSha256() { return chunkContentRootSha256; }
    public String rootSha256() { return rootSha256; }

    /**
     * At most one attachment can match, because the reference rejects repeated endpoints.
     */
    public Optional<AccessRouteAttachment> routeAttachment(
            AccessEndpoint endpoint) {
        Objects.requireNonNull(endpoint, "endpoint");
        return reference.routeAttachments().stream()
                .filter(attachment -> attachment.endpoint() == endpoint)
                .findFirst();
    }

    /**
     * These are fixed at false; holding a binding grants none of these.
     */
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    @Override
    public int compareTo(VerifiedAccessBinding binding) {
        return CANONICAL_ORDER.compare(this, binding);
    }

    /**
     * Hashes the scalar fields, the reference and chunk content roots, and the chunk count, then
     * each chunk's x and z in sorted order. Reordering puts changes every root.
     */
    private String calculateRoot() {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:verified-access-binding:v1")
                .put(accessId)
                .put(planKind.name())
                .put(mode.name())
                .put(dimension)
                .put(sourceConnection.x())
                .put(sourceConnection.y())
                .put(sourceConnection.z())
                .put(destinationConnection.x())
                .put(destinationConnection.y())
                .put(destinationConnection.z())
                .put(geometryCellCount)
                .put(planRootSha256)
                .put(reference.rootSha256())
                .put(chunkContentRootSha256)
                .put(chunks.size());
        chunks.forEach(chunk -> sha.put(chunk.x()).put(chunk.z()));
        return sha.finish();
    }

    private static String requireResourceId(String id, String name) {
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(name
                    + " must be a canonical resource ID");
        }
        return id;
    }

    /**
     * Returns the root unchanged for direct field assignment.
     */
    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(name
                    + " must be a lowercase SHA-256 root");
        }
        return root;
    }

    /**
     * Sealed so the verifier's proof type is the only permitted implementation.
     */
    sealed interface IssueProof permits AccessTopologyVerifier.BindingIssueProof {}
}
