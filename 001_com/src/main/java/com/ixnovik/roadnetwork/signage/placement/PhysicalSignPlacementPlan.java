/*
 * Builds an immutable plan from admitted authorizations. It sorts them, gathers every structure
 * cell into per-chunk slices, and hashes policy, limits, authorizations and slices into one root.
 * A plan is either unlocalized (format 1) or localized (format 2); a localized plan also carries a
 * topology projection root and a localized layout plan root, which enter the digest under a
 * different domain string. Creation goes through issue or issueLocalized, and both need a proof
 * whose sealed type only the planner supplies.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Immutable fully-admitted physical placement plan, with its structure cells
 * indexed per chunk.
 */
public final class PhysicalSignPlacementPlan {
    public static final int FORMAT_VERSION = 1;
    /**
     * Version for plans bound to a topology projection root and a localized
     * layout plan root.
     */
    public static final int LOCALIZED_FORMAT_VERSION = 2;
    /**
     * Sentinel stored in both root fields of an unlocalized plan; it is compared by equals and
     * never checked as a digest.
     */
    private static final String NO_LOCALIZED_BINDING = "NONE";

    private final List<PhysicalSignPlacementAuthorization> authorizations;
    /**
     * Keyed in ChunkKey's natural order, which fixes both the order of chunkKeys and the order in
     * which slices are hashed.
     */
    private final NavigableMap<ChunkKey, PhysicalSignChunkSlice> slices;
    private final PhysicalSignPlacementPolicy policy;
    private final PhysicalSignPlacementLimits limits;
    private final String topologyProjectionRootSha256;
    private final String localizedLayoutPlanRootSha256;
    private final String rootSha256;

    private PhysicalSignPlacementPlan(
            Collection<PhysicalSignPlacementAuthorization> authorizations,
            PhysicalSignPlacementPolicy policy,
            PhysicalSignPlacementLimits limits,
            String topologyProjectionRootSha256,
            String localizedLayoutPlanRootSha256) {
        Objects.requireNonNull(authorizations, "authorizations");
        this.authorizations = authorizations.stream().sorted().toList();
        if (this.authorizations.isEmpty()) {
            throw new IllegalArgumentException("empty physical sign placement plan");
        }
        this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits");
        // Both roots must be the sentinel or both must be valid digests. A mix, such as a real
        // topology root with a NO_LOCALIZED_BINDING layout root, is rejected.
        boolean localized = !NO_LOCALIZED_BINDING.equals(topologyProjectionRootSha256);
        boolean localizedLayoutBound = !NO_LOCALIZED_BINDING.equals(localizedLayoutPlanRootSha256);
        if (localized != localizedLayoutBound) {
            throw new IllegalArgumentException(
                    "invalid localized physical-sign plan binding");
        }
        if (localized && (!CanonicalSha256.isSha256(topologyProjectionRootSha256)
                || !CanonicalSha256.isSha256(localizedLayoutPlanRootSha256))) {
            throw new IllegalArgumentException(
                    "invalid localized physical-sign plan binding");
        }
        this.topologyProjectionRootSha256 = Objects.requireNonNull(
                topologyProjectionRootSha256, "topologyProjectionRootSha256");
        this.localizedLayoutPlanRootSha256 = Objects.requireNonNull(
                localizedLayoutPlanRootSha256, "localizedLayoutPlanRootSha256");

        // Each structure cell becomes one placement tagged with its authorization's sign id and
        // purpose. Two placements at the same position in one chunk make the slice constructor
        // throw IllegalArgumentException.
        TreeMap<ChunkKey, ArrayList<PhysicalSignCellPlacement>> chunks = new TreeMap<>();
        for (PhysicalSignPlacementAuthorization authorization : this.authorizations) {
            for (SignStructureCell cell : authorization.geometry().structureCells()) {
                chunks.computeIfAbsent(cell.chunk(), ignored -> new ArrayList<>()).add(
                        new PhysicalSignCellPlacement(authorization.sign().id(),
                                authorization.purpose(), cell));
            }
        }
        TreeMap<ChunkKey, PhysicalSignChunkSlice> builtSlices = new TreeMap<>();
        // The slice's dimension is taken from its first placement, and the slice constructor then
        // rejects any other placement in that chunk with a different dimension.
        chunks.forEach((chunk, placements) -> builtSlices.put(chunk,
                new PhysicalSignChunkSlice(placements.getFirst().cell().position().dimension(),
                        chunk, placements)));
        this.slices = Collections.unmodifiableNavigableMap(builtSlices);

        // The localized branch uses its own domain string and format version and adds both roots
        // before policy and limits.
        CanonicalSha256 sha256 = localized
                ? new CanonicalSha256(
                        "dtc-road-network:physical-sign-placement-plan:v2-localized")
                        .put((long) LOCALIZED_FORMAT_VERSION)
                        .put(this.topologyProjectionRootSha256)
                        .put(this.localizedLayoutPlanRootSha256)
                        .put(policy.rootSha256()).put(limits.rootSha256())
                        .put(this.authorizations.size())
                : new CanonicalSha256("dtc-road-network:physical-sign-placement-plan:v1")
                        .put((long) FORMAT_VERSION).put(policy.rootSha256()).put(limits.rootSha256())
                        .put(this.authorizations.size());
        this.authorizations.forEach(authorization -> sha256.put(authorization.rootSha256()));
        // The slice count goes first, and each slice's chunk x and z precede its root, tying each
        // root to its key. Two slices, for example, add 2 and then x1, z1, root1, x2, z2, root2 in
        // key order.
        sha256.put(this.slices.size());
        this.slices.forEach((chunk, slice) ->
                sha256.put(chunk.x()).put(chunk.z()).put(slice.rootSha256()));
        this.rootSha256 = sha256.finish();
    }

    static PhysicalSignPlacementPlan issue(IssueProof proof,
            Collection<PhysicalSignPlacementAuthorization> authorizations,
            PhysicalSignPlacementPolicy policy,
            PhysicalSignPlacementLimits limits) {
        Objects.requireNonNull(proof, "proof");
        return new PhysicalSignPlacementPlan(authorizations, policy, limits,
                NO_LOCALIZED_BINDING, NO_LOCALIZED_BINDING);
    }

    /**
     * Passing NO_LOCALIZED_BINDING for both roots still yields an unlocalized format-1 plan, while
     * passing it for just one root throws.
     */
    static PhysicalSignPlacementPlan issueLocalized(IssueProof proof,
            Collection<PhysicalSignPlacementAuthorization> authorizations,
            PhysicalSignPlacementPolicy policy,
            PhysicalSignPlacementLimits limits,
            String topologyProjectionRootSha256,
            String localizedLayoutPlanRootSha256) {
        Objects.requireNonNull(proof, "proof");
        return new PhysicalSignPlacementPlan(authorizations, policy, limits,
                topologyProjectionRootSha256, localizedLayoutPlanRootSha256);
    }

    public List<PhysicalSignPlacementAuthorization> authorizations() {
        return authorizations;
    }

    public int chunkCount() {
        return slices.size();
    }

    public Set<ChunkKey> chunkKeys() {
        return slices.navigableKeySet();
    }

    public String policyRootSha256() {
        return policy.rootSha256();
    }

    public String limitsRootSha256() {
        return limits.rootSha256();
    }

    /**
     * Testing only the topology root is enough because the constructor ensures that both roots are
     * bound or neither is.
     */
    public boolean topologyBoundLocalized() {
        return !NO_LOCALIZED_BINDING.equals(topologyProjectionRootSha256);
    }

    /** Present iff {@link #topologyBoundLocalized()} is true. */
    public Optional<String> topologyProjectionRootSha256() {
        return topologyBoundLocalized()
                ? Optional.of(topologyProjectionRootSha256)
                : Optional.empty();
    }

    /** Present iff {@link #topologyBoundLocalized()} is true. */
    public Optional<String> localizedLayoutPlanRootSha256() {
        return topologyBoundLocalized()
                ? Optional.of(localizedLayoutPlanRootSha256)
                : Optional.empty();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Returns empty for a chunk holding no structure cells, and a null chunk throws
     * NullPointerException.
     */
    public Optional<PhysicalSignChunkSlice> sliceForChunk(ChunkKey chunk) {
        return Optional.ofNullable(slices.get(Objects.requireNonNull(chunk, "chunk")));
    }

    PhysicalSignPlacementPolicy policy() {
        return policy;
    }

    PhysicalSignPlacementLimits limits() {
        return limits;
    }

    /**
     * Because this interface is sealed to the planner's PlanIssueProof, only code that can obtain
     * that type can call issue or issueLocalized.
     */
    sealed interface IssueProof permits PhysicalSignPlacementPlanner.PlanIssueProof {}
}
