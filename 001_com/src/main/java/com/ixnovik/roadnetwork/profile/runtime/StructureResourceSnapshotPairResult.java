/*
 * Outcome of pairing two reload statuses: either an accepted result that holds a pair with failure
 * NONE, or a rejection with a failure code, a detail and no pair. Both kinds record the two status
 * roots and a root hash over all fields. The constructor recomputes that hash, so create is the
 * way to build one without supplying the hash.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record StructureResourceSnapshotPairResult(Optional<VerifiedStructureResourceSnapshotPair> pair,
                                                 StructureResourceSnapshotPairFailure failure, String detail,
                                                 String exactStatusRootSha256, String reusableStatusRootSha256,
                                                 String rootSha256) {
    public StructureResourceSnapshotPairResult {
        pair = Objects.requireNonNull(pair, "pair");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        // An absent pair counts as matching, while a present one must carry exactly the status
        // roots recorded here.
        boolean pairStatusesMatch = pair.map(value -> value.exactStatusRootSha256().equals(exactStatusRootSha256)
                && value.reusableStatusRootSha256().equals(reusableStatusRootSha256)).orElse(true);
        // Detail is at most 256 characters with no control characters, every root must be SHA-256
        // text, and a pair is present exactly when failure is NONE.
        if (detail.length() > 256 || detail.codePoints().anyMatch(Character::isISOControl)
                || !CanonicalSha256.isSha256(exactStatusRootSha256)
                || !CanonicalSha256.isSha256(reusableStatusRootSha256)
                || !CanonicalSha256.isSha256(rootSha256) || !pairStatusesMatch
                || pair.isPresent() != (failure == StructureResourceSnapshotPairFailure.NONE)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_RESOURCE_SNAPSHOT_PAIR_RESULT");
        }
        if (!calculateRoot(pair, failure, detail, exactStatusRootSha256, reusableStatusRootSha256)
                .equals(rootSha256)) {
            throw new IllegalArgumentException("STRUCTURE_RESOURCE_SNAPSHOT_PAIR_RESULT_ROOT_MISMATCH");
        }
    }

    static StructureResourceSnapshotPairResult create(
            Optional<VerifiedStructureResourceSnapshotPair> pair,
            StructureResourceSnapshotPairFailure failure, String detail,
            String exactStatusRootSha256, String reusableStatusRootSha256) {
        return new StructureResourceSnapshotPairResult(pair, failure, detail,
                exactStatusRootSha256, reusableStatusRootSha256,
                calculateRoot(pair, failure, detail, exactStatusRootSha256, reusableStatusRootSha256));
    }

    /**
     * True exactly when failure is NONE, by the constructor's check.
     */
    public boolean accepted() {
        return pair.isPresent();
    }

    /**
     * These flags are constant false whether or not the result was accepted.
     */
    public boolean catalogPublicationAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * The pair contributes only its own root, which already covers its revision and both snapshot
     * roots; an absent pair hashes as a fixed placeholder.
     */
    private static String calculateRoot(Optional<VerifiedStructureResourceSnapshotPair> pair,
                                        StructureResourceSnapshotPairFailure failure, String detail,
                                        String exactStatusRootSha256, String reusableStatusRootSha256) {
        return new CanonicalSha256("dtc-road-network:structure-resource-snapshot-pair-result:v1")
                .put(failure.name()).put(detail).put(exactStatusRootSha256).put(reusableStatusRootSha256)
                .put(pair.map(VerifiedStructureResourceSnapshotPair::rootSha256).orElse("<no-pair>"))
                .finish();
    }
}
