/*
 * Pairs an optional verified profile with a failure code and a receipt, and refuses to build when
 * the three disagree.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import java.util.Objects;
import java.util.Optional;

/** Accepted profile or rejection, with the receipt for either. */
public record BridgeSupportProfileResult(
		Optional<VerifiedBridgeSupportProfile> profile,
		BridgeSupportFailure failure,
		BridgeSupportProfileReceipt receipt
) {

	public BridgeSupportProfileResult {
		Objects.requireNonNull(profile, "profile");
		Objects.requireNonNull(failure, "failure");
		Objects.requireNonNull(receipt, "receipt");
		// A profile must be present exactly when failure is NONE, the receipt's outcome must match
		// the failure, and an accepted profile's own receipt must equal this one.
		if (profile.isPresent() == (failure != BridgeSupportFailure.NONE)
				|| receipt.outcome() != failure
				|| (profile.isPresent()
				&& !profile.orElseThrow().receipt().equals(receipt))) {
			throw new IllegalArgumentException(
					"BRIDGE_SUPPORT_PROFILE_RESULT_MISMATCH");
		}
	}

	public boolean accepted() {
		return profile.isPresent();
	}
}
