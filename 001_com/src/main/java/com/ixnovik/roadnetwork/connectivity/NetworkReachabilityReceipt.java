/*
 * Records the counters and digests of one reachability search, successful or failed, and enforces
 * consistency among them when built. The constructor validates the three optional SHA-256 roots.
 * It then checks count ranges and the rules that link the resolved catalog binding, the resource
 * snapshot pair, the reload revision, the attempted catalog root and the outcome. rootSha256 picks
 * one of three digest layouts from the outcome and from whether a binding exists, so a receipt
 * without binding data hashes only its counters.
 */
package com.ixnovik.roadnetwork.connectivity;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/** Deterministic work receipt of counters and roots; not a plaintext inventory. */
public record NetworkReachabilityReceipt(
        int graphNodesIndexed,
        int graphEdgesIndexed,
        int engineeredRoutesIndexed,
        int graphNodesConnectivityChecked,
        int dimensionsChecked,
        int gatewayPublicationsSubmitted,
        int gatewayPublicationsChecked,
        int distinctCitiesChecked,
        int gatewayEndpointsChecked,
        int accessPlansChecked,
        int accessAttachmentsChecked,
        int structureDispositionsChecked,
        int targetedStructuresChecked,
        int skippedStructuresChecked,
        long workUnits,
        NetworkReachabilityFailure outcome,
        int resolvedStructureCatalogBindingsChecked,
        Optional<String> resolvedStructureTargetCatalogRootSha256,
        long resourceReloadRevision,
        Optional<String> resourceSnapshotPairRootSha256,
        Optional<String> attemptedResolvedStructureTargetCatalogRootSha256) {

    /**
     * Validation runs before any field is assigned, so a receipt that breaks a rule is never
     * created.
     */
    public NetworkReachabilityReceipt {
        Objects.requireNonNull(outcome, "outcome");
        final var checkedRoot = requireOptionalRoot(resolvedStructureTargetCatalogRootSha256,
                "resolvedStructureTargetCatalogRootSha256");
        final var checkedSnapshotPair = requireOptionalRoot(
                resourceSnapshotPairRootSha256, "resourceSnapshotPairRootSha256");
        final var checkedAttemptedRoot = requireOptionalRoot(
                attemptedResolvedStructureTargetCatalogRootSha256,
                "attemptedResolvedStructureTargetCatalogRootSha256");
        // A binding is all-or-nothing: the catalog root, the snapshot pair root and a positive
        // reload revision must appear together. resolvedStructureCatalogBindingsChecked must then
        // be 1, and otherwise 0.
        final boolean bindingPresent = checkedRoot.isPresent();
        final boolean snapshotPairPresent = checkedSnapshotPair.isPresent();
        final boolean attemptedPresent = checkedAttemptedRoot.isPresent();
        // For these two outcomes the attempted catalog root must be recorded while no binding may
        // be present.
        final boolean atomicBindingFailure =
                outcome == NetworkReachabilityFailure.STRUCTURE_RESOURCE_SNAPSHOT_PAIR_UNBOUND
                        || outcome == NetworkReachabilityFailure.RESOLVED_STRUCTURE_CATALOG_BINDING_MISMATCH;
        // Counts must be non-negative. Checked publications cannot exceed submitted ones, distinct
        // cities cannot exceed checked publications, and targeted plus skipped must equal
        // dispositions (an overflowing sum turns negative and so also fails). A success may not
        // carry an attempted root. Any other failure with a binding must carry an attempted root
        // equal to the bound one, and orElseThrow is reached only then because && short-circuits.
        // An attempted root without a binding is allowed only for the two atomic failures.
        if (graphNodesIndexed < 0 || graphEdgesIndexed < 0 || engineeredRoutesIndexed < 0
                || graphNodesConnectivityChecked < 0 || dimensionsChecked < 0
                || gatewayPublicationsSubmitted < 0
                || gatewayPublicationsChecked < 0
                || gatewayPublicationsChecked > gatewayPublicationsSubmitted
                || distinctCitiesChecked < 0 || distinctCitiesChecked > gatewayPublicationsChecked
                || gatewayEndpointsChecked < 0
                || accessPlansChecked < 0 || accessAttachmentsChecked < 0
                || structureDispositionsChecked < 0 || targetedStructuresChecked < 0
                || skippedStructuresChecked < 0
                || targetedStructuresChecked + skippedStructuresChecked != structureDispositionsChecked
                || workUnits < 0 || resolvedStructureCatalogBindingsChecked < 0
                || resolvedStructureCatalogBindingsChecked > 1 || resourceReloadRevision < 0L
                || bindingPresent != snapshotPairPresent
                || bindingPresent != (resourceReloadRevision > 0L)
                || resolvedStructureCatalogBindingsChecked != (bindingPresent ? 1 : 0)
                || (outcome == NetworkReachabilityFailure.NONE && attemptedPresent)
                || (atomicBindingFailure && (!attemptedPresent || bindingPresent))
                || (outcome != NetworkReachabilityFailure.NONE && bindingPresent && checkedAttemptedRoot
                        .filter(checkedRoot.orElseThrow()::equals).isEmpty())
                || (attemptedPresent && !bindingPresent && !atomicBindingFailure)) {
            throw new IllegalArgumentException("invalid network reachability receipt");
        }
        resolvedStructureTargetCatalogRootSha256 = checkedRoot;
        resourceSnapshotPairRootSha256 = checkedSnapshotPair;
        attemptedResolvedStructureTargetCatalogRootSha256 = checkedAttemptedRoot;
    }

    /**
     * A failed search uses the v4 layout, which covers every field including the attempted root,
     * with fixed placeholder strings hashed in place of absent optionals.
     */
    public String rootSha256() {
        if (outcome != NetworkReachabilityFailure.NONE) {
            return new CanonicalSha256("dtc-road-network:reachability-receipt:v4")
                    .put(graphNodesIndexed).put(graphEdgesIndexed).put(engineeredRoutesIndexed)
                    .put(graphNodesConnectivityChecked).put(dimensionsChecked)
                    .put(gatewayPublicationsSubmitted)
                    .put(gatewayPublicationsChecked).put(distinctCitiesChecked)
                    .put(gatewayEndpointsChecked)
                    .put(accessPlansChecked).put(accessAttachmentsChecked)
                    .put(structureDispositionsChecked)
                    .put(targetedStructuresChecked).put(skippedStructuresChecked).put(workUnits)
                    .put(outcome.name())
                    .put(resolvedStructureCatalogBindingsChecked)
                    .put(resolvedStructureTargetCatalogRootSha256.orElse(
                            "<no-resolved-structure-catalog>"))
                    .put(resourceReloadRevision)
                    .put(resourceSnapshotPairRootSha256.orElse("<no-resource-snapshot-pair>"))
                    .put(attemptedResolvedStructureTargetCatalogRootSha256.orElse(
                            "<no-attempted-resolved-structure-catalog>")).finish();
        }
        // On success the constructor rules make these four conditions hold or fail together, so
        // this branch means no binding, and the v2 layout hashes only the fifteen counters.
        if (resolvedStructureCatalogBindingsChecked == 0
                && resolvedStructureTargetCatalogRootSha256.isEmpty()
                && resourceReloadRevision == 0L && resourceSnapshotPairRootSha256.isEmpty()) {
            return new CanonicalSha256("dtc-road-network:reachability-receipt:v2")
                    .put(graphNodesIndexed).put(graphEdgesIndexed).put(engineeredRoutesIndexed)
                    .put(graphNodesConnectivityChecked).put(dimensionsChecked)
                    .put(gatewayPublicationsSubmitted)
                    .put(gatewayPublicationsChecked).put(distinctCitiesChecked)
                    .put(gatewayEndpointsChecked)
                    .put(accessPlansChecked).put(accessAttachmentsChecked)
                    .put(structureDispositionsChecked)
                    .put(targetedStructuresChecked).put(skippedStructuresChecked).put(workUnits)
                    .finish();
        }
        // A bound success adds the outcome and binding fields but not the attempted root, which a
        // success never has.
        return new CanonicalSha256("dtc-road-network:reachability-receipt:v3")
                .put(graphNodesIndexed).put(graphEdgesIndexed).put(engineeredRoutesIndexed)
                .put(graphNodesConnectivityChecked).put(dimensionsChecked)
                .put(gatewayPublicationsSubmitted)
                .put(gatewayPublicationsChecked).put(distinctCitiesChecked)
                .put(gatewayEndpointsChecked)
                .put(accessPlansChecked).put(accessAttachmentsChecked)
                .put(structureDispositionsChecked)
                .put(targetedStructuresChecked).put(skippedStructuresChecked).put(workUnits)
                .put(outcome.name())
                .put(resolvedStructureCatalogBindingsChecked)
                .put(resolvedStructureTargetCatalogRootSha256.orElse(
                        "<no-resolved-structure-catalog>"))
                .put(resourceReloadRevision)
                .put(resourceSnapshotPairRootSha256.orElse("<no-resource-snapshot-pair>"))
                .finish();
    }

    /**
     * Either accessor alone answers whether a binding exists, because the constructor requires
     * both roots to be present or absent together.
     */
    public boolean resolvedStructureCatalogBound() {
        return resolvedStructureTargetCatalogRootSha256.isPresent();
    }

    public boolean resourceSnapshotPairBound() {
        return resourceSnapshotPairRootSha256.isPresent();
    }

    /**
     * Rejects a null Optional and any present value that is not a valid SHA-256 string, and
     * returns the same Optional.
     */
    private static Optional<String> requireOptionalRoot(
            final Optional<String> value, final String name) {
        final Optional<String> copy = Objects.requireNonNull(value, name);
        copy.ifPresent(root -> {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid " + name);
            }
        });
        return copy;
    }
}
