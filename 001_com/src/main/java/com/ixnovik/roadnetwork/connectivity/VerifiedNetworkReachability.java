/*
 * Holds an immutable reachability receipt for one verified road graph, binding the world seed, a
 * set of SHA-256 roots and canonical ID lists into one digest. Callers obtain an instance through
 * issue, which needs a sealed proof and passes every argument to the private constructor. The
 * constructor checks each root, requires each ID list to be strictly sorted, cross-checks the
 * receipt's counts and catalog bindings, and then hashes everything in a fixed order. After
 * construction the object only exposes stored values and fixed flags. The reachability flags are
 * true or follow catalog presence, and the authentication and authorization flags are constant
 * false.
 */
package com.ixnovik.roadnetwork.connectivity;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Verified endpoint/access reachability receipt over one exact verified graph.
 * Submitted-city and approved-access coverage is complete. Canonical structure
 * target-enumeration catalog binding is separate, while source-target structure
 * coverage is represented independently as targeted versus explicitly skipped.
 * This remains source-configuration evidence only: it neither authenticates
 * structure enumeration nor authorizes persistence, world access, chunk loading,
 * or materialization. Issuance requires a proof that only
 * {@link NetworkReachabilityVerifier} may provide.
 */
public final class VerifiedNetworkReachability {
    private final long worldSeed;
    private final String worldIdentityRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String gatewayPublicationSetRootSha256;
    private final String accessSetRootSha256;
    private final String accessTopologyRootSha256;
    private final Optional<String> structureTargetCatalogRootSha256;
    private final Optional<String> resolvedStructureTargetCatalogRootSha256;
    private final long resourceReloadRevision;
    private final Optional<String> resourceSnapshotPairRootSha256;
    private final List<String> cityIds;
    private final List<String> accessIds;
    private final List<String> targetedStructureSourceIds;
    private final List<String> skippedStructureSourceIds;
    private final NetworkReachabilityLimits limits;
    /**
     * Kept so that its root can feed the digest and be exposed through limitsRootSha256; the
     * object itself is never returned.
     */
    private final NetworkReachabilityReceipt receipt;
    /**
     * Digest over every other field, computed once at the end of the constructor; any change to
     * field order or domain tags changes every root.
     */
    private final String rootSha256;

    private VerifiedNetworkReachability(
            IssueProof proof,
            long worldSeed,
            String worldIdentityRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String gatewayPublicationSetRootSha256,
            String accessSetRootSha256,
            String accessTopologyRootSha256,
            Optional<String> structureTargetCatalogRootSha256,
            Optional<String> resolvedStructureTargetCatalogRootSha256,
            long resourceReloadRevision,
            Optional<String> resourceSnapshotPairRootSha256,
            List<String> cityIds,
            List<String> accessIds,
            List<String> targetedStructureSourceIds,
            List<String> skippedStructureSourceIds,
            NetworkReachabilityLimits limits,
            NetworkReachabilityReceipt receipt) {
        // The proof carries no data and is only checked for non-null; its sealed type limits which
        // code can construct this class.
        Objects.requireNonNull(proof, "proof");
        this.worldSeed = worldSeed;
        // root returns its argument unchanged after checking its format, so each mandatory root is
        // validated before it is stored.
        this.worldIdentityRootSha256 = root(worldIdentityRootSha256);
        this.graphRootSha256 = root(graphRootSha256);
        this.engineeringRootSha256 = root(engineeringRootSha256);
        this.gatewayPublicationSetRootSha256 = root(gatewayPublicationSetRootSha256);
        this.accessSetRootSha256 = root(accessSetRootSha256);
        this.accessTopologyRootSha256 = root(accessTopologyRootSha256);
        this.structureTargetCatalogRootSha256 = Objects.requireNonNull(
                structureTargetCatalogRootSha256, "structureTargetCatalogRootSha256");
        // ifPresent validates the wrapped root but keeps the caller's Optional; an empty Optional
        // is accepted, while a null Optional fails on the line above.
        this.structureTargetCatalogRootSha256.ifPresent(VerifiedNetworkReachability::root);
        this.resolvedStructureTargetCatalogRootSha256 = Objects.requireNonNull(
                resolvedStructureTargetCatalogRootSha256,
                "resolvedStructureTargetCatalogRootSha256");
        this.resolvedStructureTargetCatalogRootSha256.ifPresent(VerifiedNetworkReachability::root);
        this.resourceReloadRevision = resourceReloadRevision;
        this.resourceSnapshotPairRootSha256 = Objects.requireNonNull(
                resourceSnapshotPairRootSha256, "resourceSnapshotPairRootSha256");
        this.resourceSnapshotPairRootSha256.ifPresent(VerifiedNetworkReachability::root);
        // Each ID list becomes an unmodifiable copy that must be strictly ascending, so unsorted
        // or duplicate IDs throw here, before the coverage checks run.
        this.cityIds = canonicalUniqueCopy(cityIds, "cityIds");
        this.accessIds = canonicalUniqueCopy(accessIds, "accessIds");
        this.targetedStructureSourceIds =
                canonicalUniqueCopy(targetedStructureSourceIds, "targetedStructureSourceIds");
        this.skippedStructureSourceIds =
                canonicalUniqueCopy(skippedStructureSourceIds, "skippedStructureSourceIds");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // One combined gate: at least one city, receipt counts equal to list sizes, no targeted or
        // skipped IDs without a submitted catalog, outcome NONE, and no attempted resolved root.
        // The resolved catalog, snapshot pair and a positive reload revision must be present
        // together or absent together. For example, a resolved root with snapshot and revision 3
        // passes, but revision 0 fails. A resolved root also needs a submitted catalog, and the
        // receipt's resolved fields and binding count (1 or 0) must match.
        if (this.cityIds.isEmpty()
                || this.cityIds.size() != cityIds.size()
                || this.accessIds.size() != accessIds.size()
                || this.targetedStructureSourceIds.size() != targetedStructureSourceIds.size()
                || this.skippedStructureSourceIds.size() != skippedStructureSourceIds.size()
                || receipt.distinctCitiesChecked() != this.cityIds.size()
                || receipt.accessPlansChecked() != this.accessIds.size()
                || receipt.targetedStructuresChecked() != this.targetedStructureSourceIds.size()
                || receipt.skippedStructuresChecked() != this.skippedStructureSourceIds.size()
                || (structureTargetCatalogRootSha256.isEmpty()
                        && (!this.targetedStructureSourceIds.isEmpty()
                                || !this.skippedStructureSourceIds.isEmpty()))
                || receipt.outcome() != NetworkReachabilityFailure.NONE
                || receipt.attemptedResolvedStructureTargetCatalogRootSha256().isPresent()
                || resolvedStructureTargetCatalogRootSha256.isPresent()
                        != resourceSnapshotPairRootSha256.isPresent()
                || resolvedStructureTargetCatalogRootSha256.isPresent()
                        != resourceReloadRevision > 0L
                || (resolvedStructureTargetCatalogRootSha256.isPresent()
                        && structureTargetCatalogRootSha256.isEmpty())
                || !receipt.resolvedStructureTargetCatalogRootSha256()
                        .equals(resolvedStructureTargetCatalogRootSha256)
                || receipt.resourceReloadRevision() != resourceReloadRevision
                || !receipt.resourceSnapshotPairRootSha256().equals(resourceSnapshotPairRootSha256)
                || receipt.resolvedStructureCatalogBindingsChecked()
                        != (resolvedStructureTargetCatalogRootSha256.isPresent() ? 1 : 0)) {
            throw new IllegalArgumentException("reachability identity coverage mismatch");
        }
        // Selects the v3 domain tag and the extra resolved fields; with no resolved catalog the v2
        // layout is hashed unchanged.
        boolean resolvedBound = resolvedStructureTargetCatalogRootSha256.isPresent();
        // Writes a presence flag before the catalog root or its sentinel text, so an absent
        // catalog and a present one hash differently even if the strings matched.
        CanonicalSha256 sha = new CanonicalSha256(resolvedBound
                        ? "dtc-road-network:verified-network-reachability:v3"
                        : "dtc-road-network:verified-network-reachability:v2")
                .put(worldSeed)
                .put(this.worldIdentityRootSha256)
                .put(this.graphRootSha256)
                .put(this.engineeringRootSha256)
                .put(this.gatewayPublicationSetRootSha256)
                .put(this.accessSetRootSha256)
                .put(this.accessTopologyRootSha256)
                .put(this.structureTargetCatalogRootSha256.isPresent())
                .put(this.structureTargetCatalogRootSha256.orElse("<no-structure-catalog>"))
                .put(limits.rootSha256())
                .put(receipt.rootSha256());
        // orElseThrow cannot fail here, because the gate above requires the snapshot pair whenever
        // the resolved root is present.
        if (resolvedBound) {
            sha.put(this.resolvedStructureTargetCatalogRootSha256.orElseThrow())
                    .put(resourceReloadRevision)
                    .put(this.resourceSnapshotPairRootSha256.orElseThrow());
        }
        // Each list is written with its size first, so IDs cannot move from one list to the next
        // without changing the digest.
        sha.put(this.cityIds.size());
        for (String id : this.cityIds) {
            sha.put(id);
        }
        sha.put(this.accessIds.size());
        for (String id : this.accessIds) {
            sha.put(id);
        }
        sha.put(this.targetedStructureSourceIds.size());
        for (String id : this.targetedStructureSourceIds) {
            sha.put(id);
        }
        sha.put(this.skippedStructureSourceIds.size());
        for (String id : this.skippedStructureSourceIds) {
            sha.put(id);
        }
        this.rootSha256 = sha.finish();
    }

    /**
     * Package-level factory that forwards every argument unchanged; all validation and hashing
     * happen in the constructor, which throws IllegalArgumentException or NullPointerException on
     * bad input.
     */
    static VerifiedNetworkReachability issue(
            IssueProof proof,
            long worldSeed,
            String worldIdentityRootSha256,
            String graphRootSha256,
            String engineeringRootSha256,
            String gatewayPublicationSetRootSha256,
            String accessSetRootSha256,
            String accessTopologyRootSha256,
            Optional<String> structureTargetCatalogRootSha256,
            Optional<String> resolvedStructureTargetCatalogRootSha256,
            long resourceReloadRevision,
            Optional<String> resourceSnapshotPairRootSha256,
            List<String> cityIds,
            List<String> accessIds,
            List<String> targetedStructureSourceIds,
            List<String> skippedStructureSourceIds,
            NetworkReachabilityLimits limits,
            NetworkReachabilityReceipt receipt) {
        return new VerifiedNetworkReachability(proof, worldSeed, worldIdentityRootSha256, graphRootSha256,
                engineeringRootSha256, gatewayPublicationSetRootSha256, accessSetRootSha256,
                accessTopologyRootSha256, structureTargetCatalogRootSha256,
                resolvedStructureTargetCatalogRootSha256, resourceReloadRevision,
                resourceSnapshotPairRootSha256, cityIds, accessIds, targetedStructureSourceIds,
                skippedStructureSourceIds, limits, receipt);
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String worldIdentityRootSha256() {
        return worldIdentityRootSha256;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String gatewayPublicationSetRootSha256() {
        return gatewayPublicationSetRootSha256;
    }

    public String accessSetRootSha256() {
        return accessSetRootSha256;
    }

    public String accessTopologyRootSha256() {
        return accessTopologyRootSha256;
    }

    public Optional<String> structureTargetCatalogRootSha256() {
        return structureTargetCatalogRootSha256;
    }

    public Optional<String> resolvedStructureTargetCatalogRootSha256() {
        return resolvedStructureTargetCatalogRootSha256;
    }

    public long resourceReloadRevision() {
        return resourceReloadRevision;
    }

    public Optional<String> resourceSnapshotPairRootSha256() {
        return resourceSnapshotPairRootSha256;
    }

    /**
     * Returns the unmodifiable, strictly ascending copy made in the constructor.
     */
    public List<String> cityIds() {
        return cityIds;
    }

    public List<String> accessIds() {
        return accessIds;
    }

    public List<String> targetedStructureSourceIds() {
        return targetedStructureSourceIds;
    }

    public List<String> skippedStructureSourceIds() {
        return skippedStructureSourceIds;
    }

    /**
     * Exposes only the limits digest, not the limits object.
     */
    public String limitsRootSha256() {
        return limits.rootSha256();
    }

    public NetworkReachabilityReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Constant true: an instance exists only after the constructor accepted a receipt with outcome
     * NONE whose city count matches cityIds.
     */
    public boolean allSubmittedCitiesReachable() {
        return true;
    }

    /**
     * Constant true for the same reason: the receipt's access plan count had to equal
     * accessIds.size() with outcome NONE.
     */
    public boolean allApprovedAccessesReachable() {
        return true;
    }

    /**
     * Source-configuration truth only: submitted targets are bound to an exact
     * canonical structure-target-catalog root, but this neither proves complete
     * structure enumeration nor authorizes materialization.
     */
    public boolean structureCatalogBound() {
        // When absent, the constructor forced both the targeted and the skipped lists to be empty.
        return structureTargetCatalogRootSha256.isPresent();
    }

    public boolean resolvedStructureCatalogBound() {
        return resolvedStructureTargetCatalogRootSha256.isPresent();
    }

    public boolean resourceSnapshotPairBound() {
        return resourceSnapshotPairRootSha256.isPresent();
    }

    /**
     * True exactly for instances hashed under the v2 tag that still bind a submitted catalog.
     */
    public boolean legacySubmittedStructureCatalogBinding() {
        return structureCatalogBound() && !resolvedStructureCatalogBound();
    }

    /**
     * Every submitted source target is explicitly represented as either
     * targeted or skipped.
     */
    public boolean allSubmittedStructuresDispositioned() {
        // With no catalog there is nothing to disposition, and this reports false rather than
        // vacuously true.
        return structureCatalogBound();
    }

    public boolean allTargetedSubmittedStructuresReachable() {
        return structureCatalogBound();
    }

    /**
     * Constant false; none of the constructor's checks covers a census beyond the submitted IDs.
     */
    public boolean globalCityCensusVerified() {
        return false;
    }

    public boolean globalStructureCensusVerified() {
        return false;
    }

    public boolean structureEnumerationAuthenticated() {
        return false;
    }

    /**
     * Constant false; the reload revision and snapshot pair are only compared with the receipt,
     * not authenticated.
     */
    public boolean reloadOriginAuthenticated() {
        return false;
    }

    public boolean sameReloadEventAuthenticated() {
        return false;
    }

    /**
     * The four authorization flags below are constant false whatever was bound.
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

    /**
     * Uses CanonicalSha256.isSha256 as the only format rule and throws IllegalArgumentException on
     * anything it rejects, including null if isSha256 rejects it.
     */
    private static String root(String sha256) {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw new IllegalArgumentException("invalid reachability root");
        }
        return sha256;
    }

    /**
     * Strict ascent by String.compareTo rejects both disorder and duplicates: ["a","b"] passes,
     * while ["b","a"] and ["a","a"] throw. An empty list passes.
     */
    private static List<String> canonicalUniqueCopy(List<String> ids, String name) {
        List<String> copy = List.copyOf(Objects.requireNonNull(ids, name));
        String previous = null;
        for (String id : copy) {
            Objects.requireNonNull(id, name);
            // previous is null only on the first element, so a single ID always passes.
            if (previous != null && previous.compareTo(id) >= 0) {
                throw new IllegalArgumentException("non-canonical reachability " + name);
            }
            previous = id;
        }
        return copy;
    }

    /**
     * The only permitted implementation is the verifier's proof type.
     */
    sealed interface IssueProof
            permits NetworkReachabilityVerifier.ReachabilityIssueProof {}
}
