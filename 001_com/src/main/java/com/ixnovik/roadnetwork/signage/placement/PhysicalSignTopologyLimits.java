/*
 * Carries fifteen work ceilings for verifying one physical sign topology and fingerprints them.
 * The compact constructor checks every component against the range 1 to its HARD_MAX constant, so
 * no instance can exceed the built-in ceilings. The fourteen-argument constructor fills
 * maxAlignmentStations with its hard maximum, and defaults() uses every hard maximum. rootSha256
 * hashes BUDGET_VERSION and all fifteen components, so results computed under different budgets
 * carry different roots.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Work limits for one physical topology; every value must be positive and within its hard maximum. */
public record PhysicalSignTopologyLimits(
		int maxPhysicalPlans,
		int maxAuthorizations,
		int maxTargets,
		int maxGraphNodes,
		int maxGraphEdges,
		int maxRouteSegments,
		int maxAlignmentStations,
		int maxJunctionPlans,
		int maxJunctions,
		int maxJunctionLegs,
		int maxJunctionWrites,
		int maxChunkPlacements,
		long maxGeometryChecks,
		int maxVisitedNodesPerSign,
		int maxPathEdgesPerTarget) {
	/** Version hashed into the budget root. */
	public static final int BUDGET_VERSION = 2;

	/**
	 * These are inclusive upper bounds: a limit equal to its hard maximum is accepted, and one
	 * above it is rejected.
	 */
	public static final int HARD_MAX_PHYSICAL_PLANS = 4_096;
	public static final int HARD_MAX_AUTHORIZATIONS = 4_096;
	public static final int HARD_MAX_TARGETS = 16_384;
	public static final int HARD_MAX_GRAPH_NODES = 65_536;
	public static final int HARD_MAX_GRAPH_EDGES = 262_144;
	public static final int HARD_MAX_ROUTE_SEGMENTS = 2_097_152;
	public static final int HARD_MAX_ALIGNMENT_STATIONS = 8_388_608;
	public static final int HARD_MAX_JUNCTION_PLANS = 4_096;
	public static final int HARD_MAX_JUNCTIONS = 16_384;
	public static final int HARD_MAX_JUNCTION_LEGS = 65_536;
	public static final int HARD_MAX_JUNCTION_WRITES = 1_048_576;
	public static final int HARD_MAX_CHUNK_PLACEMENTS = 2_097_152;
	public static final long HARD_MAX_GEOMETRY_CHECKS = 16_777_216L;
	public static final int HARD_MAX_VISITED_NODES_PER_SIGN = 8_192;
	public static final int HARD_MAX_PATH_EDGES_PER_TARGET = 2_048;

	/**
	 * Zero and negative values are rejected as well as values above the hard maximum, so every
	 * limit is at least 1.
	 */
	public PhysicalSignTopologyLimits {
		require(maxPhysicalPlans, HARD_MAX_PHYSICAL_PLANS, "maxPhysicalPlans");
		require(maxAuthorizations, HARD_MAX_AUTHORIZATIONS, "maxAuthorizations");
		require(maxTargets, HARD_MAX_TARGETS, "maxTargets");
		require(maxGraphNodes, HARD_MAX_GRAPH_NODES, "maxGraphNodes");
		require(maxGraphEdges, HARD_MAX_GRAPH_EDGES, "maxGraphEdges");
		require(maxRouteSegments, HARD_MAX_ROUTE_SEGMENTS, "maxRouteSegments");
		require(maxAlignmentStations, HARD_MAX_ALIGNMENT_STATIONS, "maxAlignmentStations");
		require(maxJunctionPlans, HARD_MAX_JUNCTION_PLANS, "maxJunctionPlans");
		require(maxJunctions, HARD_MAX_JUNCTIONS, "maxJunctions");
		require(maxJunctionLegs, HARD_MAX_JUNCTION_LEGS, "maxJunctionLegs");
		require(maxJunctionWrites, HARD_MAX_JUNCTION_WRITES, "maxJunctionWrites");
		require(maxChunkPlacements, HARD_MAX_CHUNK_PLACEMENTS, "maxChunkPlacements");
		// maxGeometryChecks is a long, so it needs its own range check; the int-only require
		// helper cannot take it.
		if (maxGeometryChecks <= 0 || maxGeometryChecks > HARD_MAX_GEOMETRY_CHECKS) {
			throw new IllegalArgumentException("invalid maxGeometryChecks");
		}
		require(maxVisitedNodesPerSign, HARD_MAX_VISITED_NODES_PER_SIGN, "maxVisitedNodesPerSign");
		require(maxPathEdgesPerTarget, HARD_MAX_PATH_EDGES_PER_TARGET, "maxPathEdgesPerTarget");
	}

	/** Uses the hard maximum for alignment stations. */
	public PhysicalSignTopologyLimits(
			int maxPhysicalPlans, int maxAuthorizations, int maxTargets, int maxGraphNodes,
			int maxGraphEdges, int maxRouteSegments, int maxJunctionPlans, int maxJunctions,
			int maxJunctionLegs, int maxJunctionWrites, int maxChunkPlacements, long maxGeometryChecks,
			int maxVisitedNodesPerSign, int maxPathEdgesPerTarget) {
		// Passes HARD_MAX_ALIGNMENT_STATIONS in the seventh position. The resulting record, and
		// its root, equal one built with the full constructor and that same value.
		this(maxPhysicalPlans, maxAuthorizations, maxTargets, maxGraphNodes, maxGraphEdges,
				maxRouteSegments, HARD_MAX_ALIGNMENT_STATIONS, maxJunctionPlans, maxJunctions,
				maxJunctionLegs, maxJunctionWrites, maxChunkPlacements, maxGeometryChecks,
				maxVisitedNodesPerSign, maxPathEdgesPerTarget);
	}

	/**
	 * Sets every limit to its ceiling, so this always passes validation and is the most permissive
	 * budget allowed.
	 */
	public static PhysicalSignTopologyLimits defaults() {
		return new PhysicalSignTopologyLimits(HARD_MAX_PHYSICAL_PLANS,
				HARD_MAX_AUTHORIZATIONS, HARD_MAX_TARGETS,
				HARD_MAX_GRAPH_NODES, HARD_MAX_GRAPH_EDGES,
				HARD_MAX_ROUTE_SEGMENTS,
				HARD_MAX_ALIGNMENT_STATIONS, HARD_MAX_JUNCTION_PLANS,
				HARD_MAX_JUNCTIONS, HARD_MAX_JUNCTION_LEGS,
				HARD_MAX_JUNCTION_WRITES, HARD_MAX_CHUNK_PLACEMENTS,
				HARD_MAX_GEOMETRY_CHECKS,
				HARD_MAX_VISITED_NODES_PER_SIGN,
				HARD_MAX_PATH_EDGES_PER_TARGET);
	}

	/**
	 * Hash order follows the record's declaration order, after the version number. Because the
	 * version is hashed alongside the v2 tag, changing either changes every root. Reordering the
	 * puts also changes the root for identical limits.
	 */
	public String rootSha256() {
		return new CanonicalSha256("dtc-road-network:physical-sign-topology-budgets:v2")
				.put((long) BUDGET_VERSION).put(maxPhysicalPlans).put(maxAuthorizations)
				.put(maxTargets).put(maxGraphNodes).put(maxGraphEdges).put(maxRouteSegments)
				.put(maxAlignmentStations).put(maxJunctionPlans).put(maxJunctions).put(maxJunctionLegs)
				.put(maxJunctionWrites).put(maxChunkPlacements)
				.put(maxGeometryChecks).put(maxVisitedNodesPerSign).put(maxPathEdgesPerTarget).finish();
	}

	/**
	 * Shared range check for int limits, valid when 1 <= value <= maximum. For example, a value of
	 * 0 fails with "invalid " followed by the field name.
	 */
	private static void require(int value, int maximum, String name) {
		if (value <= 0 || value > maximum) throw new IllegalArgumentException("invalid " + name);
	}
}
