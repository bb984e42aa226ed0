/*
 * Holds per-build caps on routes, stations, claims and work units, checks each against a fixed
 * hard maximum when constructed, and hashes the four caps in a fixed order into a SHA-256 root
 * under a versioned label.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record VehicleDriveabilitySetLimits(int maxRoutes, int maxStations, int maxClaims, long maxWorkUnits) {
	public static final int HARD_MAX_ROUTES = 262144;
	public static final int HARD_MAX_STATIONS = 1000000;
	public static final int HARD_MAX_CLAIMS = 4000000;
	public static final long HARD_MAX_WORK_UNITS = 16000000L;

	public VehicleDriveabilitySetLimits {
		// Route, station and claim caps may be zero, but work units must be at least 1; for
		// example, maxRoutes 262145 or maxWorkUnits 0 throws.
		if (maxRoutes < 0 || maxRoutes > HARD_MAX_ROUTES
				|| maxStations < 0 || maxStations > HARD_MAX_STATIONS
				|| maxClaims < 0 || maxClaims > HARD_MAX_CLAIMS
				|| maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
			throw new IllegalArgumentException("invalid driveability set limits");
		}
	}

	public static VehicleDriveabilitySetLimits defaults() {
		// The defaults stay below the hard route and station caps but use the hard maxima for
		// claims and work units.
		return new VehicleDriveabilitySetLimits(16384, 65536, 4_000_000, HARD_MAX_WORK_UNITS);
	}

	public String rootSha256() {
		return new CanonicalSha256("dtc-road-network:vehicle-driveability-set-limits:v1")
				.put(maxRoutes)
				.put(maxStations)
				.put(maxClaims)
				.put(maxWorkUnits)
				.finish();
	}
}
