/*
 * Three budgets for a vehicle driveability check, covering stations, claims and work units, are
 * checked against fixed hard ceilings when the record is built. rootSha256 turns them into a
 * digest string under a versioned label.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record VehicleDriveabilityLimits(
    int maxStations,
    int maxClaims,
    long maxWorkUnits) {

  public static final int HARD_MAX_STATIONS = 65_536;
  public static final int HARD_MAX_CLAIMS = 4_000_000;
  public static final long HARD_MAX_WORK_UNITS = 16_000_000L;

  public VehicleDriveabilityLimits {
    // At least two stations are required, so 1 and 65_537 both throw, while 2 and 65_536 pass.
    if (maxStations < 2 || maxStations > HARD_MAX_STATIONS) {
      throw new IllegalArgumentException("invalid station budget");
    }
    if (maxClaims < 1 || maxClaims > HARD_MAX_CLAIMS) {
      throw new IllegalArgumentException("invalid claim budget");
    }
    if (maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
      throw new IllegalArgumentException("invalid work budget");
    }
  }

  public static VehicleDriveabilityLimits defaults() {
    // Each default sits below its ceiling: 16_384 of 65_536, 1_000_000 of 4_000_000 and 4_000_000
    // of 16_000_000.
    return new VehicleDriveabilityLimits(16_384, 1_000_000, 4_000_000L);
  }

  /**
   * Keep the label and the order of the puts fixed so that equal limits keep producing the same
   * string.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:vehicle-driveability-limits:v1")
        .put(maxStations)
        .put(maxClaims)
        .put(maxWorkUnits)
        .finish();
  }
}
