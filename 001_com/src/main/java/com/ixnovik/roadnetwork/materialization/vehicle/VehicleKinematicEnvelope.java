/*
 * Declares an integer-block vehicle envelope whose compact constructor rejects an unsupported
 * schema version or any dimension outside fixed bounds. Derived clear width, clear height and
 * supported length are computed with overflow-checked arithmetic. VehicleGeometryPolicy checks its
 * corridor against these derived values. A SHA-256 root commits all ten components.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Integer-block vehicle envelope. Every dimension is checked against hard bounds.
 */
public record VehicleKinematicEnvelope(
		int schemaVersion,
		int bodyWidthBlocks,
		int bodyHeightBlocks,
		int lateralClearanceBlocks,
		int verticalClearanceBlocks,
		int groundClearanceHalfBlocks,
		int wheelbaseBlocks,
		int frontOverhangBlocks,
		int rearOverhangBlocks,
		int minimumTurnRadiusBlocks) {
	public static final int CURRENT_SCHEMA_VERSION = 1;

	/**
	 * Every component is checked before the record exists, so the derived methods can assume the
	 * documented ranges.
	 */
	public VehicleKinematicEnvelope {
		if (schemaVersion != CURRENT_SCHEMA_VERSION) {
			throw new IllegalArgumentException("unsupported vehicle envelope version");
		}
		requireRange(bodyWidthBlocks, 1, 16, "bodyWidthBlocks");
		requireRange(bodyHeightBlocks, 1, 16, "bodyHeightBlocks");
		requireRange(lateralClearanceBlocks, 0, 8, "lateralClearanceBlocks");
		requireRange(verticalClearanceBlocks, 0, 8, "verticalClearanceBlocks");
		requireRange(groundClearanceHalfBlocks, 0, 8, "groundClearanceHalfBlocks");
		requireRange(wheelbaseBlocks, 1, 32, "wheelbaseBlocks");
		requireRange(frontOverhangBlocks, 0, 16, "frontOverhangBlocks");
		requireRange(rearOverhangBlocks, 0, 16, "rearOverhangBlocks");
		requireRange(minimumTurnRadiusBlocks, 1, 128, "minimumTurnRadiusBlocks");
	}

	/**
	 * The body width plus clearance on both sides. For conservativeCarV1, 2 + 2×1 = 4.
	 */
	public int minimumClearWidthBlocks() {
		return Math.addExact(bodyWidthBlocks,
				Math.multiplyExact(2, lateralClearanceBlocks));
	}

	/**
	 * The body height plus a single vertical clearance. For conservativeCarV1, 2 + 1 = 3.
	 */
	public int minimumClearHeightBlocks() {
		return Math.addExact(bodyHeightBlocks, verticalClearanceBlocks);
	}

	/**
	 * The wheelbase plus both overhangs. For conservativeCarV1, 4 + 1 + 1 = 6.
	 */
	public int supportedLengthBlocks() {
		return Math.addExact(wheelbaseBlocks,
				Math.addExact(frontOverhangBlocks, rearOverhangBlocks));
	}

	/**
	 * Components are hashed in declaration order under a fixed domain tag, so any change to a
	 * dimension changes the root.
	 */
	public String rootSha256() {
		return new CanonicalSha256("dtc-road-network:vehicle-kinematic-envelope:v1")
				.put(schemaVersion).put(bodyWidthBlocks).put(bodyHeightBlocks)
				.put(lateralClearanceBlocks).put(verticalClearanceBlocks)
				.put(groundClearanceHalfBlocks).put(wheelbaseBlocks)
				.put(frontOverhangBlocks).put(rearOverhangBlocks)
				.put(minimumTurnRadiusBlocks).finish();
	}

	/** Conservative passenger-car envelope. */
	public static VehicleKinematicEnvelope conservativeCarV1() {
		// In order: version, body 2×2, lateral and vertical clearance 1, ground clearance 1 half
		// block, wheelbase 4, overhangs 1 and 1, turn radius 6.
		return new VehicleKinematicEnvelope(CURRENT_SCHEMA_VERSION, 2, 2, 1, 1, 1,
				4, 1, 1, 6);
	}

	/**
	 * Both bounds are inclusive, and the message names the component that failed.
	 */
	private static void requireRange(int value, int minimum, int maximum, String name) {
		if (value < minimum || value > maximum) {
			throw new IllegalArgumentException(name + " outside hard bounds");
		}
	}
}
