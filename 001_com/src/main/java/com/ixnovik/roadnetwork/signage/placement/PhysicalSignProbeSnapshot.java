/*
 * Checks and freezes the probe cells observed in one dimension and hashes them. Cells are sorted
 * by their natural order before any check, so the digest does not depend on the order the caller
 * supplied them. Every cell must lie in the snapshot's dimension, and no two cells may share a
 * position. An empty collection is accepted and hashes as the dimension plus a count of zero.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Sorted, duplicate-free probe cells for one dimension. */
public final class PhysicalSignProbeSnapshot {
	private final String dimension;
	private final List<SignProbeCell> cells;
	private final String rootSha256;

	public PhysicalSignProbeSnapshot(String dimension, Collection<SignProbeCell> cells) {
		this.dimension = requireDimension(dimension);
		Objects.requireNonNull(cells, "cells");
		// Stream.toList yields an unmodifiable list, so the accessor can hand it out directly. A
		// null cell fails here with the message "probeCell".
		this.cells = cells.stream()
				.map(cell -> Objects.requireNonNull(cell, "probeCell"))
				.sorted().toList();
		Set<RoadPosition> positions = new HashSet<>();
		for (SignProbeCell cell : this.cells) {
			if (!dimension.equals(cell.position().dimension())) {
				throw new IllegalArgumentException("probe snapshot dimension mismatch");
			}
			// The set keys on position alone. Two cells at one position with different states are
			// therefore rejected as duplicates, not kept side by side.
			if (!positions.add(cell.position())) {
				throw new IllegalArgumentException("duplicate physical sign probe position");
			}
		}
		// The cell count goes in before the cell roots, and the roots follow in sorted order.
		CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:physical-sign-probe-snapshot:v1")
				.put(dimension).put(this.cells.size());
		this.cells.forEach(cell -> sha.put(cell.rootSha256()));
		this.rootSha256 = sha.finish();
	}

	public String dimension() { return dimension; }
	public List<SignProbeCell> cells() { return cells; }
	public String rootSha256() { return rootSha256; }

	private static String requireDimension(String value) {
		Objects.requireNonNull(value, "dimension");
		// Requires namespace:path in lowercase. For example, "road_net:main/a" passes, while
		// "Road:main" or a string without a colon throws. Only the path part may contain '/'.
		if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("dimension must be a canonical resource ID");
		}
		return value;
	}
}
