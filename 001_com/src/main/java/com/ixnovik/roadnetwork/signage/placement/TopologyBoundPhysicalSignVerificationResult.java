/*
 * Reports the outcome of one topology-bound physical sign verification. It always carries a detail
 * string and a receipt, and exactly one of a present verification or a non-NONE failure.
 */
package com.ixnovik.roadnetwork.signage.placement;

import java.util.Objects;
import java.util.Optional;

public record TopologyBoundPhysicalSignVerificationResult(
		Optional<VerifiedTopologyBoundPhysicalSigns> verification,
		TopologyBoundPhysicalSignVerificationFailure failure,
		String detail,
		TopologyBoundPhysicalSignVerificationReceipt receipt) {
	public TopologyBoundPhysicalSignVerificationResult {
		Objects.requireNonNull(verification, "verification");
		Objects.requireNonNull(failure, "failure");
		Objects.requireNonNull(detail, "detail");
		Objects.requireNonNull(receipt, "receipt");
		// A present verification requires failure NONE, and an empty one requires any other
		// failure, so callers can rely on verified() alone.
		if (verification.isPresent() != (failure == TopologyBoundPhysicalSignVerificationFailure.NONE)) {
			throw new IllegalArgumentException("contradictory topology-bound physical-sign result");
		}
	}

	public boolean verified() { return verification.isPresent(); }
}
