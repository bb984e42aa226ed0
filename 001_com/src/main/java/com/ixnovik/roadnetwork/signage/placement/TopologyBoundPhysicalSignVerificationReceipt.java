/*
 * Records the resource counts of one topology-bound physical-sign verification, rejects
 * inconsistent counts when the record is built, and derives a root string by passing a fixed label
 * and all nine counters through CanonicalSha256.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Resource receipt for one topology-bound physical-sign verification. */
public record TopologyBoundPhysicalSignVerificationReceipt(
    int submittedPhysicalPlans,
    int examinedPhysicalPlans,
    int submittedAuthorizations,
    int verifiedAuthorizations,
    int targetsChecked,
    int structureCellsChecked,
    int chunksBound,
    int evidenceLookups,
    long workUnits) {

  public TopologyBoundPhysicalSignVerificationReceipt {
    // Every counter must be non-negative, and the two examined/verified counts may not exceed
    // their submitted totals; for example, 3 submitted plans with 4 examined plans is rejected.
    if (submittedPhysicalPlans < 0
        || examinedPhysicalPlans < 0
        || submittedAuthorizations < 0
        || verifiedAuthorizations < 0
        || targetsChecked < 0
        || structureCellsChecked < 0
        || chunksBound < 0
        || evidenceLookups < 0
        || workUnits < 0
        || examinedPhysicalPlans > submittedPhysicalPlans
        || verifiedAuthorizations > submittedAuthorizations) {
      throw new IllegalArgumentException(
          "invalid topology-bound physical-sign verification receipt");
    }
  }

  public String rootSha256() {
    // The counters are put in declaration order, so reordering these calls changes the root for
    // identical counts.
    return new CanonicalSha256(
            "dtc-road-network:topology-bound-physical-sign-verification-receipt:v1")
        .put(submittedPhysicalPlans)
        .put(examinedPhysicalPlans)
        .put(submittedAuthorizations)
        .put(verifiedAuthorizations)
        .put(targetsChecked)
        .put(structureCellsChecked)
        .put(chunksBound)
        .put(evidenceLookups)
        .put(workUnits)
        .finish();
  }
}
