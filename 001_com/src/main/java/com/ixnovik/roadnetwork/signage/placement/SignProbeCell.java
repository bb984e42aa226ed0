/*
 * Pairs a road position with the probe state seen there, orders such pairs canonically and gives
 * each one a digest. The probe snapshot sorts and hashes its cells through these.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Observed probe state for one position. */
public record SignProbeCell(RoadPosition position, SignProbeState state)
		implements Comparable<SignProbeCell> {
	/**
	 * Compares position first, using RoadPosition's canonical order, then uses the state's natural
	 * order as a tie-break for cells at one position.
	 */
	public static final Comparator<SignProbeCell> CANONICAL_ORDER =
			Comparator.comparing(SignProbeCell::position, RoadPosition.CANONICAL_ORDER)
					.thenComparing(SignProbeCell::state);

	public SignProbeCell {
		Objects.requireNonNull(position, "position");
		Objects.requireNonNull(state, "state");
	}

	/**
	 * The digest covers the position token and the state name under a versioned tag, so renaming a
	 * state changes the root.
	 */
	public String rootSha256() {
		return new CanonicalSha256("dtc-road-network:physical-sign-probe-cell:v1")
				.put(position.canonicalToken()).put(state.name()).finish();
	}

	/**
	 * Delegates to CANONICAL_ORDER, so sorted() streams use the same order the snapshot hashes in.
	 */
	@Override public int compareTo(SignProbeCell other) { return CANONICAL_ORDER.compare(this, other); }
}
