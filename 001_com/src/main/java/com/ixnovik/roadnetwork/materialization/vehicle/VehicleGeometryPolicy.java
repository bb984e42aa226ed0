/*
 * Declares a vehicle geometry policy: a kinematic envelope plus corridor, grade and surface
 * limits, checked on construction and identified by a SHA-256 root. The compact constructor
 * validates each bound against the envelope and replaces the surface set with an unmodifiable
 * EnumSet copy. The root hashes the envelope's own root together with the policy fields.
 * conservativeRoadV1 builds the default instance.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** Declared, immutable vehicle geometry policy committed by its root. */
public record VehicleGeometryPolicy(
		int schemaVersion,
		VehicleKinematicEnvelope envelope,
		int corridorWidthBlocks,
		int corridorHeadroomBlocks,
		int maximumAdjacentHalfStep,
		int minimumHalfStepSpacingBlocks,
		int maximumHalfStepsPerWheelbase,
		Set<VehicleSurfaceBody> allowedSurfaceBodies) {
	public static final int CURRENT_SCHEMA_VERSION = 1;

	public VehicleGeometryPolicy {
		if (schemaVersion != CURRENT_SCHEMA_VERSION) {
			throw new IllegalArgumentException("unsupported vehicle geometry policy version");
		}
		Objects.requireNonNull(envelope, "envelope");
		// The width must be odd, so the corridor has a centre column. With the default envelope,
		// the minimum is 2 + 2×1 = 4, and 5 passes because it is odd, at least 4 and at most 31.
		if (corridorWidthBlocks < envelope.minimumClearWidthBlocks()
				|| corridorWidthBlocks > 31 || (corridorWidthBlocks & 1) == 0) {
			throw new IllegalArgumentException("corridor width must be odd and contain envelope");
		}
		if (corridorHeadroomBlocks < envelope.minimumClearHeightBlocks()
				|| corridorHeadroomBlocks > 24) {
			throw new IllegalArgumentException("corridor headroom does not contain envelope");
		}
		if (maximumAdjacentHalfStep < 0 || maximumAdjacentHalfStep > 2) {
			throw new IllegalArgumentException("adjacent grade exceeds one full block per block");
		}
		if (minimumHalfStepSpacingBlocks < 1 || minimumHalfStepSpacingBlocks > 64) {
			throw new IllegalArgumentException("invalid half-step spacing");
		}
		// The breakover bound may not exceed either the wheelbase or the ground clearance. For the
		// default policy, 1 ≤ 4 and 1 ≤ 1.
		if (maximumHalfStepsPerWheelbase < 0
				|| maximumHalfStepsPerWheelbase > envelope.wheelbaseBlocks()
				|| maximumHalfStepsPerWheelbase > envelope.groundClearanceHalfBlocks()) {
			throw new IllegalArgumentException("invalid wheelbase breakover bound");
		}
		Objects.requireNonNull(allowedSurfaceBodies, "allowedSurfaceBodies");
		// EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
		// EnumSet. An empty EnumSet reaches the isEmpty check instead. The copy also keeps later
		// changes to the caller's set out of the record.
		EnumSet<VehicleSurfaceBody> copy = EnumSet.copyOf(allowedSurfaceBodies);
		if (copy.isEmpty() || copy.contains(VehicleSurfaceBody.UNKNOWN)) {
			throw new IllegalArgumentException("allowed surface bodies must be known and non-empty");
		}
		allowedSurfaceBodies = Collections.unmodifiableSet(copy);
	}

	/**
	 * Integer division on an odd width gives the cells on each side of the centre, so width 5
	 * gives 2.
	 */
	public int halfWidthBlocks() { return corridorWidthBlocks / 2; }

	/** Reservation claims required at each station: corridor width times headroom plus two. */
	public int claimsRequiredPerStation() {
		// Exact arithmetic throws on overflow instead of wrapping. For the default policy, 5 × (4
		// + 2) = 30 claims.
		return Math.multiplyExact(corridorWidthBlocks,
				Math.addExact(corridorHeadroomBlocks, 2));
	}

	public String rootSha256() {
		CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:vehicle-geometry-policy:v1")
				.put(schemaVersion).put(envelope.rootSha256())
				.put(corridorWidthBlocks).put(corridorHeadroomBlocks)
				.put(maximumAdjacentHalfStep)
				.put(minimumHalfStepSpacingBlocks)
				.put(maximumHalfStepsPerWheelbase)
				.put(allowedSurfaceBodies.size());
		// The set size is hashed before the names, and the names are sorted, so the same set gives
		// the same root.
		allowedSurfaceBodies.stream().sorted().forEach(body -> sha.put(body.name()));
		return sha.finish();
	}

	public static VehicleGeometryPolicy conservativeRoadV1() {
		return new VehicleGeometryPolicy(CURRENT_SCHEMA_VERSION,
				VehicleKinematicEnvelope.conservativeCarV1(), 5, 4, 2, 3, 1,
				EnumSet.of(VehicleSurfaceBody.FULL_BLOCK,
						VehicleSurfaceBody.BOTTOM_SLAB));
	}
}
