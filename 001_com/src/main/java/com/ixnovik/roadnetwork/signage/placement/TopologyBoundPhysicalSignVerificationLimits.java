/*
 * Holds seven work ceilings for verifying physical signs bound to a topology and fingerprints
 * them. Each int limit must lie in the range 1 to its hard maximum, and maxWorkUnits must lie in
 * the range 1 to HARD_MAX_WORK_UNITS. rootSha256 hashes BUDGET_VERSION and all seven values in
 * declaration order.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Work limits for topology-bound physical sign verification. */
public record TopologyBoundPhysicalSignVerificationLimits(
		int maxPhysicalPlans,
		int maxAuthorizations,
		int maxTargets,
		int maxStructureCells,
		int maxChunks,
		int maxEvidenceLookups,
		long maxWorkUnits) {
	public static final int BUDGET_VERSION = 1;
	public static final int HARD_MAX_PHYSICAL_PLANS = 4_096;
	public static final int HARD_MAX_AUTHORIZATIONS = 4_096;
	public static final int HARD_MAX_TARGETS = 16_384;
	public static final int HARD_MAX_STRUCTURE_CELLS = 1_048_576;
	public static final int HARD_MAX_CHUNKS = 262_144;
	/**
	 * Allows six evidence lookups for each physical plan at the plan ceiling: 4,096 * 6 = 24,576.
	 * multiplyExact would throw on overflow instead of wrapping.
	 */
	public static final int HARD_MAX_EVIDENCE_LOOKUPS = Math.multiplyExact(4_096, 6);
	/**
	 * The sum of the other six hard maxima: 4,096 + 4,096 + 16,384 + 1,048,576 + 262,144 + 24,576
	 * = 1,359,872.
	 */
	public static final long HARD_MAX_WORK_UNITS = 4_096L + 4_096L + 16_384L
			+ 1_048_576L + 262_144L + HARD_MAX_EVIDENCE_LOOKUPS;

	public TopologyBoundPhysicalSignVerificationLimits {
		require(maxPhysicalPlans, HARD_MAX_PHYSICAL_PLANS, "maxPhysicalPlans");
		require(maxAuthorizations, HARD_MAX_AUTHORIZATIONS, "maxAuthorizations");
		require(maxTargets, HARD_MAX_TARGETS, "maxTargets");
		require(maxStructureCells, HARD_MAX_STRUCTURE_CELLS, "maxStructureCells");
		require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
		require(maxEvidenceLookups, HARD_MAX_EVIDENCE_LOOKUPS, "maxEvidenceLookups");
		// The work-unit check uses only its own range; it is not compared with the sum of the
		// other limits passed in.
		if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
			throw new IllegalArgumentException("invalid maxWorkUnits");
		}
	}

	/**
	 * Uses 1,024 plans and authorizations, 3,072 targets, 262,144 structure cells, 65,536 chunks
	 * and six lookups per plan. The work budget equals their sum: 1,024 + 1,024 + 3,072 + 262,144
	 * + 65,536 + 6,144 = 338,944.
	 */
	public static TopologyBoundPhysicalSignVerificationLimits defaults() {
		return new TopologyBoundPhysicalSignVerificationLimits(
				1_024, 1_024, 3_072, 262_144, 65_536,
				1_024 * 6, 1_024L + 1_024L + 3_072L + 262_144L
						+ 65_536L + 1_024L * 6L);
	}

	public String rootSha256() {
		return new CanonicalSha256("dtc-road-network:topology-bound-physical-sign-verification-limits:v1")
				.put((long) BUDGET_VERSION).put(maxPhysicalPlans).put(maxAuthorizations)
				.put(maxTargets).put(maxStructureCells).put(maxChunks)
				.put(maxEvidenceLookups).put(maxWorkUnits).finish();
	}

	/**
	 * Valid when 1 <= value <= maximum; zero and negative values fail as well.
	 */
	private static void require(int value, int maximum, String name) {
		if (value <= 0 || value > maximum) throw new IllegalArgumentException("invalid " + name);
	}
}
