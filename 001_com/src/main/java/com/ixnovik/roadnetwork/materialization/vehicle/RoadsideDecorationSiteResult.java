/*
 * Bundles the outcome of preparing a roadside decoration site: an optional prepared demand, a
 * failure code, a detail message and a receipt. The constructor rejects any combination where
 * these disagree.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

public record RoadsideDecorationSiteResult(
    Optional<PreparedRoadsideDecorationSiteDemand> demand,
    RoadsideDecorationSiteFailure failure,
    String detail,
    RoadsideDecorationSiteReceipt receipt) {
  public RoadsideDecorationSiteResult {
    Objects.requireNonNull(demand, "demand");
    Objects.requireNonNull(failure, "failure");
    detail = Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    // Success means the failure is NONE. It then requires a demand, an empty detail and a matching
    // receipt outcome. A failure requires no demand and a non-empty detail.
    boolean success = failure == RoadsideDecorationSiteFailure.NONE;
    if (demand.isPresent() != success || success != detail.isEmpty()
        || receipt.outcome() != failure) {
      throw new IllegalArgumentException("contradictory roadside decoration site result");
    }
    // On success, the demand must carry this exact receipt.
    if (success && !demand.orElseThrow().receipt().equals(receipt)) {
      throw new IllegalArgumentException("roadside decoration site result receipt mismatch");
    }
  }

  public boolean accepted() {
    return demand.isPresent();
  }
}
