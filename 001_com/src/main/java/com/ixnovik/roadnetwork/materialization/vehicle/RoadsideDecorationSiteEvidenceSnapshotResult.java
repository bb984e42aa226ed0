/*
 * Pairs an optional captured snapshot with its failure code, a detail string and its receipt, and
 * rejects any combination where these disagree.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

public record RoadsideDecorationSiteEvidenceSnapshotResult(
        Optional<CapturedRoadsideDecorationSiteEvidenceSnapshot> snapshot,
        RoadsideDecorationSiteEvidenceSnapshotFailure failure,
        String detail,
        RoadsideDecorationSiteEvidenceSnapshotReceipt receipt
) {
    public RoadsideDecorationSiteEvidenceSnapshotResult {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A snapshot is present exactly when failure is NONE, and the receipt outcome must equal
        // failure. For example, NONE with an empty Optional throws.
        if (snapshot.isPresent() != (failure == RoadsideDecorationSiteEvidenceSnapshotFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory decoration-site evidence snapshot result");
        }
    }

    public boolean accepted() {
        return snapshot.isPresent();
    }
}
