/*
 * Records how much work one reopen did, and its compact constructor refuses any set of counts that
 * one reopen could not produce. The file counters form a chain in which paths checked bound files
 * opened, files opened bound artifacts hashed, and bytes read bound bytes hashed. Manifest
 * decoding, bundle verification and the three binding validations may each happen at most once.
 * The nested verification receipt must be present exactly when the verifier ran once, and the
 * scan, lookup, replanning, world, registry and chunk counters must all be zero.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

/** Exact certified-byte and external-resource accounting for one reopen. */
public record RoadPlanBundleReopenReceipt(int certifiedArtifactPathsChecked,
                                          int artifactFilesOpened,
                                          long artifactBytesRead,
                                          int artifactsHashed,
                                          long artifactBytesHashed,
                                          int fileIdentityChecks,
                                          int manifestDecodes,
                                          int bundleVerifierInvocations,
                                          int certificateBindingsValidated,
                                          int manifestBindingsValidated,
                                          int preflightBindingsValidated,
                                          int directoryScans,
                                          int latestLookups,
                                          int replanningOperations,
                                          int worldAccesses,
                                          int registryLookups,
                                          int neighbourChunkAccesses,
                                          int chunkTickets,
                                          Optional<RoadPlanBundleVerificationReceipt> bundleVerificationReceipt) {

    public RoadPlanBundleReopenReceipt {
        Objects.requireNonNull(bundleVerificationReceipt, "bundleVerificationReceipt");
        // Example: 3 paths checked, 3 opened, 2 hashed, 900 bytes read and 600 hashed passes; 4
        // hashed, or 1,000 bytes hashed out of 900 read, throws. Paths checked cannot exceed the
        // number of RoadPlanCommitArtifact constants, and fileIdentityChecks has only a lower
        // bound.
        if (certifiedArtifactPathsChecked < 0
                || certifiedArtifactPathsChecked > RoadPlanCommitArtifact.values().length
                || artifactFilesOpened < 0 || artifactFilesOpened > certifiedArtifactPathsChecked
                || artifactBytesRead < 0L || artifactsHashed < 0 || artifactsHashed > artifactFilesOpened
                || artifactBytesHashed < 0L || artifactBytesHashed > artifactBytesRead
                || fileIdentityChecks < 0 || manifestDecodes < 0 || manifestDecodes > 1
                || bundleVerifierInvocations < 0 || bundleVerifierInvocations > 1
                || certificateBindingsValidated < 0 || certificateBindingsValidated > 1
                || manifestBindingsValidated < 0 || manifestBindingsValidated > 1
                || preflightBindingsValidated < 0 || preflightBindingsValidated > 1
                || directoryScans < 0 || latestLookups < 0 || replanningOperations < 0
                || worldAccesses < 0 || registryLookups < 0 || neighbourChunkAccesses < 0
                || chunkTickets < 0 || bundleVerificationReceipt.isPresent()
                != (bundleVerifierInvocations == 1)) {
            throw new IllegalArgumentException("INVALID_BUNDLE_REOPEN_RECEIPT");
        }
        // Negative values were already rejected above, so this check fires only on positive
        // counts. It reports such work under its own code, separate from a malformed receipt.
        if (directoryScans != 0 || latestLookups != 0 || replanningOperations != 0
                || worldAccesses != 0 || registryLookups != 0 || neighbourChunkAccesses != 0
                || chunkTickets != 0) {
            throw new IllegalArgumentException("FORBIDDEN_BUNDLE_REOPEN_WORK");
        }
    }
}
