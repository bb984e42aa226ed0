/*
 * Records the outcome of a bounded compatibility sweep over submitted vehicle candidates and
 * commits every recorded value to one SHA-256 root. The package-private constructor checks the two
 * input roots and the submitted and examined counts, then hashes all fields under a fixed domain
 * tag. Accessors return the stored values. The two authority queries return false whatever the
 * outcome.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Semantic result of a bounded compatibility sweep. This is deliberately not
 * materialization authority.
 */
public final class VehicleEnvelopeCompatibilityResult {
	private final VehicleEnvelopeCompatibilityFailure failure;
	private final String failingVehicleId;
	private final int candidatesSubmitted;
	private final int candidatesExamined;
	private final String candidateSetRootSha256;
	private final String policyRootSha256;
	private final String rootSha256;

	/**
	 * A null failure or a malformed root throws before the counts are checked. Examined may not
	 * exceed submitted: submitted 3 with examined 2 is accepted, while submitted 3 with examined 4
	 * throws INVALID_CANDIDATE_RECEIPT.
	 */
	VehicleEnvelopeCompatibilityResult(VehicleEnvelopeCompatibilityFailure failure, String failingVehicleId,
			int candidatesSubmitted, int candidatesExamined, String candidateSetRootSha256, String policyRootSha256) {
		this.failure = Objects.requireNonNull(failure, "failure");
		this.failingVehicleId = failingVehicleId;
		this.candidatesSubmitted = candidatesSubmitted;
		this.candidatesExamined = candidatesExamined;
		this.candidateSetRootSha256 = requireRoot(candidateSetRootSha256);
		this.policyRootSha256 = requireRoot(policyRootSha256);
		if (candidatesSubmitted < 0 || candidatesExamined < 0 || candidatesExamined > candidatesSubmitted) {
			throw new IllegalArgumentException(
					"INVALID_CANDIDATE_RECEIPT");
		}
		// A null failing vehicle id is hashed as an empty string, so null and "" give the same
		// root. The constant false is committed after the policy root, so the root also fixes that
		// the result grants no authority.
		this.rootSha256 = new CanonicalSha256(
				"dtc-road-network:vehicle-envelope-compatibility:v1")
				.put(failure.name()).put(failingVehicleId == null ? "" : failingVehicleId)
				.put(candidatesSubmitted).put(candidatesExamined).put(candidateSetRootSha256)
				.put(policyRootSha256).put(false).finish();
	}

	public VehicleEnvelopeCompatibilityFailure failure() { return failure; }
	public String failingVehicleId() { return failingVehicleId; }
	public int candidatesSubmitted() { return candidatesSubmitted; }
	public int candidatesExamined() { return candidatesExamined; }
	public String candidateSetRootSha256() { return candidateSetRootSha256; }
	public String policyRootSha256() { return policyRootSha256; }
	public String rootSha256() { return rootSha256; }

	/** True only for every supplied candidate; it is never a runtime proof. */
	public boolean allSubmittedCandidatesCompatible() {
		// Only the NONE failure counts as compatible, whatever the examined count.
		return failure == VehicleEnvelopeCompatibilityFailure.NONE;
	}

	public boolean completeRuntimeVehicleEnvelopeVerified() { return false; }
	public boolean materializationAuthorized() { return false; }

	/**
	 * Returns the value unchanged when CanonicalSha256.isSha256 accepts it, and otherwise throws
	 * INVALID_COMPATIBILITY_ROOT.
	 */
	private static String requireRoot(String value) {
		if (!CanonicalSha256.isSha256(value)) {
			throw new IllegalArgumentException(
					"INVALID_COMPATIBILITY_ROOT");
		}
		return value;
	}
}
