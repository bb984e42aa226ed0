/*
 * Counts from one driveability pass are held here, and any combination that could not come from a
 * consistent pass is rejected at construction. rootSha256 feeds all eight fields in declaration
 * order under its own versioned label.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record VehicleDriveabilityReceipt(
    int stationsSubmitted,
    int stationsExamined,
    int claimsSubmitted,
    int claimsExamined,
    int transitionsExamined,
    int expectedSlotsExamined,
    int halfStepsExamined,
    long workUnits) {

  public VehicleDriveabilityReceipt {
    // Each examined count is at most its submitted count, and each count is capped by the hard
    // limits. There are at most stationsExamined − 1 transitions, so 5 stations allow 4. Math.max
    // keeps that bound at 0 when no station was examined. halfStepsExamined cannot exceed
    // transitionsExamined. expectedSlotsExamined only has to be non-negative.
    if (stationsSubmitted < 0
        || stationsExamined < 0
        || stationsSubmitted > VehicleDriveabilityLimits.HARD_MAX_STATIONS
        || stationsExamined > stationsSubmitted
        || claimsSubmitted < 0
        || claimsExamined < 0
        || claimsSubmitted > VehicleDriveabilityLimits.HARD_MAX_CLAIMS
        || claimsExamined > claimsSubmitted
        || transitionsExamined < 0
        || transitionsExamined > Math.max(0, stationsExamined - 1)
        || expectedSlotsExamined < 0
        || halfStepsExamined < 0
        || halfStepsExamined > transitionsExamined
        || workUnits < 0L
        || workUnits > VehicleDriveabilityLimits.HARD_MAX_WORK_UNITS) {
      throw new IllegalArgumentException("invalid driveability receipt");
    }
  }

  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:vehicle-driveability-receipt:v1")
        .put(stationsSubmitted)
        .put(stationsExamined)
        .put(claimsSubmitted)
        .put(claimsExamined)
        .put(transitionsExamined)
        .put(expectedSlotsExamined)
        .put(halfStepsExamined)
        .put(workUnits)
        .finish();
  }
}
