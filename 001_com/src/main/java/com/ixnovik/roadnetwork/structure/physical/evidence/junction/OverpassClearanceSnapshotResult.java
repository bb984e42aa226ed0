/*
 * Pairs an optional captured snapshot with a failure code, detail text and receipt, and rejects
 * combinations that disagree. NONE requires a snapshot whose own receipt equals this receipt, plus
 * empty detail. Any other failure requires no snapshot and non-empty detail. In every case, the
 * receipt's outcome must equal the failure.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import java.util.Objects;
import java.util.Optional;

public record OverpassClearanceSnapshotResult(
    Optional<CapturedOverpassClearanceSnapshot> snapshot,
    OverpassClearanceSnapshotFailure failure,
    String detail,
    OverpassClearanceSnapshotReceipt receipt) {

  public OverpassClearanceSnapshotResult {
    Objects.requireNonNull(snapshot, "snapshot");
    Objects.requireNonNull(failure, "failure");
    detail = Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    boolean clear = failure == OverpassClearanceSnapshotFailure.NONE;
    if (snapshot.isPresent() != clear || clear != detail.isEmpty()
        || receipt.outcome() != failure) {
      throw new IllegalArgumentException("contradictory overpass clearance snapshot result");
    }
    if (clear && !snapshot.orElseThrow().receipt().equals(receipt)) {
      throw new IllegalArgumentException("overpass clearance snapshot receipt mismatch");
    }
  }

  /**
   * This is equivalent to failure being NONE, because the constructor ties snapshot presence to
   * that.
   */
  public boolean accepted() {
    return snapshot.isPresent();
  }
}
