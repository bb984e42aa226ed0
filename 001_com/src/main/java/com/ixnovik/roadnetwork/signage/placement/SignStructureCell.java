/*
 * Pairs one position in a physical sign's structure with its role, and gives it a canonical order,
 * a digest and the chunk the cell falls in.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** One structure cell of a physical sign, with its role. */
public record SignStructureCell(RoadPosition position, SignStructureRole role)
		implements Comparable<SignStructureCell> {
	/**
	 * Compares position in RoadPosition's canonical order first, then role, so two roles at one
	 * position still sort in a fixed order.
	 */
	public static final Comparator<SignStructureCell> CANONICAL_ORDER =
			Comparator.comparing(SignStructureCell::position, RoadPosition.CANONICAL_ORDER)
					.thenComparing(SignStructureCell::role);

	public SignStructureCell {
		Objects.requireNonNull(position, "position");
		Objects.requireNonNull(role, "role");
	}

	/**
	 * Only x and z choose the chunk, so cells stacked vertically at one x/z always map to the same
	 * ChunkKey.
	 */
	public ChunkKey chunk() {
		return ChunkKey.containing(position.x(), position.z());
	}

	/**
	 * Hashes the position token and the role name under a versioned tag.
	 */
	public String rootSha256() {
		return new CanonicalSha256("dtc-road-network:physical-sign-structure-cell:v1")
				.put(position.canonicalToken()).put(role.name()).finish();
	}

	@Override public int compareTo(SignStructureCell other) { return CANONICAL_ORDER.compare(this, other); }
}
