/*
 * Bundles a snapshot outcome: an optional captured snapshot, the failure kind, a detail string and
 * its receipt. The constructor requires a snapshot exactly when failure is NONE and requires the
 * receipt's outcome to equal failure, so the three cannot contradict each other.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import java.util.Objects;
import java.util.Optional;

public record PhysicalEvidenceSnapshotResult(Optional<CapturedPhysicalEvidenceSnapshot> snapshot,
                                             PhysicalEvidenceSnapshotFailure failure, String detail,
                                             PhysicalEvidenceSnapshotReceipt receipt) {
    public PhysicalEvidenceSnapshotResult {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        boolean success = failure == PhysicalEvidenceSnapshotFailure.NONE;
        if (snapshot.isPresent() != success || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory physical evidence snapshot result");
        }
    }

    /**
     * Presence of the snapshot stands in for success, because the constructor ties presence to
     * failure NONE.
     */
    public boolean accepted() {
        return snapshot.isPresent();
    }
}
