/*
 * Holds the counters and four SHA-256 roots of one vehicle corridor compilation. The constructor
 * enforces counter bounds, and rootSha256 hashes every component into one digest.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record VehicleCorridorCompilationReceipt(
    int stationsSubmitted,
    int stationsExamined,
    int claimsPlanned,
    int claimsIssued,
    int surfaceStations,
    int bridgeStations,
    int tunnelStations,
    long sourceLookups,
    long evidenceLookups,
    long workUnits,
    VehicleCorridorCompilationFailure outcome,
    String sourceArtifactRootSha256,
    String sourceBindingRootSha256,
    String policyRootSha256,
    String limitsRootSha256) {
  public VehicleCorridorCompilationReceipt {
    // Counts may not be negative, and each count stays within its parent count: examined within
    // submitted, issued within planned, evidence lookups within source lookups. The three station
    // kinds together may not exceed the examined count. Partial counts are allowed for failed
    // outcomes.
    if (stationsSubmitted < 0
        || stationsExamined < 0
        || stationsExamined > stationsSubmitted
        || claimsPlanned < 0
        || claimsIssued < 0
        || claimsIssued > claimsPlanned
        || surfaceStations < 0
        || bridgeStations < 0
        || tunnelStations < 0
        || surfaceStations + bridgeStations + tunnelStations > stationsExamined
        || sourceLookups < 0
        || evidenceLookups < 0
        || evidenceLookups > sourceLookups
        || workUnits < 0) {
      throw new IllegalArgumentException("invalid vehicle corridor receipt counters");
    }
    Objects.requireNonNull(outcome, "outcome");
    requireRoot(sourceArtifactRootSha256, "sourceArtifactRootSha256");
    requireRoot(sourceBindingRootSha256, "sourceBindingRootSha256");
    requireRoot(policyRootSha256, "policyRootSha256");
    requireRoot(limitsRootSha256, "limitsRootSha256");
    // An accepted receipt must be complete. Example: with 5 stations submitted, 5 must be
    // examined, and surface, bridge and tunnel stations must add up to 5 (such as 3, 1 and 1).
    // Also, every planned claim must be issued.
    if (outcome == VehicleCorridorCompilationFailure.NONE
        && (stationsExamined != stationsSubmitted
            || claimsIssued != claimsPlanned
            || surfaceStations + bridgeStations + tunnelStations != stationsSubmitted)) {
      throw new IllegalArgumentException("incomplete accepted corridor receipt");
    }
  }

  public String rootSha256() {
    // The fields go in under a fixed versioned tag in declaration order. Reordering the puts,
    // changing the tag or renaming an outcome constant (hashed by name) changes the root.
    return new CanonicalSha256("dtc-road-network:vehicle-corridor-compilation-receipt:v1")
        .put(stationsSubmitted)
        .put(stationsExamined)
        .put(claimsPlanned)
        .put(claimsIssued)
        .put(surfaceStations)
        .put(bridgeStations)
        .put(tunnelStations)
        .put(sourceLookups)
        .put(evidenceLookups)
        .put(workUnits)
        .put(outcome.name())
        .put(sourceArtifactRootSha256)
        .put(sourceBindingRootSha256)
        .put(policyRootSha256)
        .put(limitsRootSha256)
        .finish();
  }

  /**
   * Format checking is left to CanonicalSha256.isSha256.
   */
  private static void requireRoot(String value, String name) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid " + name);
    }
  }
}
