/*
 * Models the outcome of a localized viewpoint-name run as exactly two sealed variants, each
 * exposing a receipt. Accepted takes its receipt from the name set it carries, while Rejected
 * carries its own receipt together with a failure code and detail text that must agree with it.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import java.util.Objects;
import java.util.Optional;

public sealed interface LocalizedViewpointNameResult
		permits LocalizedViewpointNameResult.Accepted, LocalizedViewpointNameResult.Rejected {
	LocalizedViewpointNameReceipt receipt();
	default boolean accepted() { return this instanceof Accepted; }
	/**
	 * Empty for Rejected, so callers can branch without casting.
	 */
	default Optional<LocalizedViewpointNameSet> nameSetOptional() {
		return this instanceof Accepted accepted ? Optional.of(accepted.nameSet()) : Optional.empty();
	}

	record Accepted(LocalizedViewpointNameSet nameSet) implements LocalizedViewpointNameResult {
		public Accepted { Objects.requireNonNull(nameSet, "nameSet"); }
		@Override public LocalizedViewpointNameReceipt receipt() { return nameSet.receipt(); }
	}

	record Rejected(LocalizedViewpointNameFailure failure, String detail,
			LocalizedViewpointNameReceipt receipt) implements LocalizedViewpointNameResult {
		public Rejected {
			Objects.requireNonNull(failure, "failure");
			detail = Objects.requireNonNull(detail, "detail");
			Objects.requireNonNull(receipt, "receipt");
			// NONE marks success, so a rejection must name a real failure, the receipt's outcome
			// must be that same failure, and detail must be non-empty.
			if (failure == LocalizedViewpointNameFailure.NONE || receipt.outcome() != failure || detail.isEmpty()) {
				throw new IllegalArgumentException("invalid localized-viewpoint name rejection");
			}
		}
	}
}
