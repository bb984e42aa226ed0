/*
 * Builds an immutable index from verified bindings, keyed by access ID and by dimension plus
 * chunk. The constructor sorts the bindings and rejects duplicate access IDs or a foreign
 * alignment root. It sums cell counts, then cross-checks the total, the receipt counters and a
 * recomputed binding-set root against the supplied values. Only after every check passes does it
 * compute the topology root. That root covers the artifact roots, the supplied roots, the counts,
 * the limits and the receipt. Lookups never build indexes on demand, and all authorization queries
 * return false.
 */
package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable semantic index. It is not pinned or persisted truth, and containing
 * this object authorizes neither world access nor chunk loading.
 */
public final class VerifiedAccessTopology {
    private final AccessTopologyArtifactRoots artifacts;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String routeAlignmentRootSha256;
    private final String referenceSetRootSha256;
    private final String bindingSetRootSha256;
    private final String chunkSetRootSha256;
    private final List<VerifiedAccessBinding> bindings;
    private final NavigableMap<String, VerifiedAccessBinding> bindingsByAccessId;
    /**
     * Each chunk address maps to a sorted, duplicate-free, unmodifiable list of the access IDs
     * whose bindings touch that chunk.
     */
    private final NavigableMap<ChunkAddress, List<String>> accessIdsByChunk;
    private final int cellCount;
    private final AccessTopologyLimits limits;
    private final AccessTopologyReceipt receipt;
    private final String rootSha256;

    sealed interface IssueProof permits AccessTopologyVerifier.TopologyIssueProof {}

    /**
     * Orders by dimension first, so chunks with equal keys in different dimensions stay separate
     * entries.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }

    /**
     * The proof must come from AccessTopologyVerifier.TopologyIssueProof, the only permitted
     * implementation.
     */
    private VerifiedAccessTopology(IssueProof proof,
            AccessTopologyArtifactRoots artifacts, String graphRootSha256,
            String engineeringRootSha256, String routeAlignmentRootSha256,
            String referenceSetRootSha256, String bindingSetRootSha256,
            String chunkSetRootSha256, List<VerifiedAccessBinding> bindings,
            int cellCount, AccessTopologyLimits limits,
            AccessTopologyReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        this.artifacts = Objects.requireNonNull(artifacts, "artifacts");
        this.graphRootSha256 = requireRoot(graphRootSha256,
                "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256,
                "engineeringRootSha256");
        this.routeAlignmentRootSha256 = requireRoot(routeAlignmentRootSha256,
                "routeAlignmentRootSha256");
        this.referenceSetRootSha256 = requireRoot(referenceSetRootSha256,
                "referenceSetRootSha256");
        this.bindingSetRootSha256 = requireRoot(bindingSetRootSha256,
                "bindingSetRootSha256");
        this.chunkSetRootSha256 = requireRoot(chunkSetRootSha256,
                "chunkSetRootSha256");
        if (cellCount < 0) {
            throw new IllegalArgumentException("negative cellCount");
        }
        this.cellCount = cellCount;
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");

        // A sorted copy gives canonical binding order regardless of how the caller listed them.
        List<VerifiedAccessBinding> sorted = new ArrayList<>(
                Objects.requireNonNull(bindings, "suppliedBindings"));
        sorted.sort(VerifiedAccessBinding.CANONICAL_ORDER);
        TreeMap<String, VerifiedAccessBinding> bindingIndex = new TreeMap<>();
        TreeMap<ChunkAddress, List<String>> chunkIndex = new TreeMap<>();
        int aggregateCells = 0;
        for (VerifiedAccessBinding binding : sorted) {
            Objects.requireNonNull(binding, "binding");
            // A non-null putIfAbsent means the access ID already appeared, and every binding must
            // share this topology's alignment root.
            if (bindingIndex.putIfAbsent(binding.accessId(), binding) != null
                    || !binding.reference().routeAlignmentRootSha256()
                    .equals(routeAlignmentRootSha256)) {
                throw new IllegalArgumentException(
                        "inconsistent verified access binding");
            }
            // addExact throws ArithmeticException if the summed cells overflow an int, rather than
            // wrapping.
            aggregateCells = Math.addExact(aggregateCells,
                    binding.geometryCellCount());
            // Each binding's accessId is filed under every (dimension, chunk) it depends on.
            for (ChunkKey chunk : binding.chunks()) {
                chunkIndex.computeIfAbsent(
                                new ChunkAddress(binding.dimension(), chunk),
                                ignored -> new ArrayList<>())
                        .add(binding.accessId());
            }
        }
        // The supplied total must equal the sum: bindings of 3 and 5 cells require cellCount 8.
        if (aggregateCells != cellCount) {
            throw new IllegalArgumentException(
                    "verified access cell count mismatch");
        }
        // Sorts each ID list and turns it unmodifiable, so query results are stable and read-only.
        chunkIndex.replaceAll((ignored, ids) -> ids.stream()
                .sorted()
                .distinct()
                .toList());
        // chunksBound counts distinct (dimension, chunk) pairs: two bindings sharing one chunk in
        // one dimension count once.
        if (receipt.verifiedPlans() != sorted.size()
                || receipt.verifiedReferences() != sorted.size()
                || receipt.cellsChecked() != cellCount
                || receipt.chunksBound() != chunkIndex.size()) {
            throw new IllegalArgumentException(
                    "verified access receipt mismatch");
        }
        // Recomputed over the sorted list, so the supplied root must have been built in the same
        // canonical order.
        if (!bindingSetRoot(sorted).equals(bindingSetRootSha256)) {
            throw new IllegalArgumentException(
                    "verified binding-set root mismatch");
        }
        this.bindings = List.copyOf(sorted);
        bindingsByAccessId = Collections.unmodifiableNavigableMap(bindingIndex);
        accessIdsByChunk = Collections.unmodifiableNavigableMap(chunkIndex);
        // Computed only after all checks pass, so a mismatch never yields a rooted topology.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-access-topology:v1")
                .put(artifacts.rootSha256())
                .put(graphRootSha256)
                .put(engineeringRootSha256)
                .put(routeAlignmentRootSha256)
                .put(referenceSetRootSha256)
                .put(bindingSetRootSha256)
                .put(chunkSetRootSha256)
                .put(this.bindings.size())
                .put(cellCount)
                .put(chunkIndex.size())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .finish();
    }

    static VerifiedAccessTopology issue(IssueProof proof,
            AccessTopologyArtifactRoots artifacts, String graphRootSha256,
            String engineeringRootSha256, String routeAlignmentRootSha256,
            String referenceSetRootSha256, String bindingSetRootSha256,
            String chunkSetRootSha256, List<VerifiedAccessBinding> bindings,
            int cellCount, AccessTopologyLimits limits,
            AccessTopologyReceipt receipt) {
        return new VerifiedAccessTopology(proof, artifacts, graphRootSha256,
                engineeringRootSha256, routeAlignmentRootSha256,
                referenceSetRootSha256, bindingSetRootSha256, chunkSetRootSha256,
                bindings, cellCount, limits, receipt);
    }

    public String accessSetRootSha256() {
        return artifacts.accessSetRootSha256();
    }
    public String accessArtifactSha256() {
        return artifacts.accessArtifactSha256();
    }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String routeAlignmentRootSha256() {
        return routeAlignmentRootSha256;
    }
    public String referenceSetRootSha256() { return referenceSetRootSha256; }
    public String bindingSetRootSha256() { return bindingSetRootSha256; }
    public String chunkSetRootSha256() { return chunkSetRootSha256; }
    public List<VerifiedAccessBinding> bindings() { return bindings; }

    /**
     * Returns empty for an unknown ID; a null ID throws.
     */
    public Optional<VerifiedAccessBinding> binding(String accessId) {
        Objects.requireNonNull(accessId, "accessId");
        return Optional.ofNullable(bindingsByAccessId.get(accessId));
    }

    /**
     * Returns an empty list when no binding touches the chunk; a null dimension or chunk throws
     * from requireNonNull.
     */
    public List<String> accessIdsInChunk(String dimension, ChunkKey chunk) {
        return accessIdsByChunk.getOrDefault(
                new ChunkAddress(dimension, Objects.requireNonNull(chunk, "chunk")),
                List.of());
    }

    public int planCount() { return bindings.size(); }
    public int cellCount() { return cellCount; }
    public int chunkCount() { return accessIdsByChunk.size(); }
    public String limitsRootSha256() { return limits.rootSha256(); }
    public AccessTopologyReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * These are fixed at false; holding a topology grants none of these.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Hashes the count, then each binding root in list order; the constructor passes the
     * canonically sorted list, and other callers must do the same to match.
     */
    static String bindingSetRoot(List<VerifiedAccessBinding> bindings) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:verified-access-binding-set:v1")
                .put(bindings.size());
        bindings.forEach(binding -> sha.put(binding.rootSha256()));
        return sha.finish();
    }

    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(name
                    + " must be a lowercase SHA-256 root");
        }
        return root;
    }
}
