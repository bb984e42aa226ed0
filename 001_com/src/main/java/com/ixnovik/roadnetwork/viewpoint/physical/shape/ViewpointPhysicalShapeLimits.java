/*
 * Defines the resource ceilings a physical shape plan must fit within and gives them a stable
 * digest. The constructor rejects any value outside its range, defaults() returns the widest
 * accepted envelope, and rootSha256() summarizes the chosen values so that a plan receipt can be
 * tied to exactly these limits.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Independent resource envelope for accepted viewpoint physical shape plans.
 *
 * @param maxInputIntents maximum accepted physical intents
 * @param maxSourceClaims maximum source-structure claims
 * @param maxActiveClaims maximum active-structure claims
 * @param maxTransitions maximum transition resolutions
 * @param maxAccessPlans maximum access plans
 * @param maxAccessCells maximum cells across retained access plans
 * @param maxChunks maximum physical chunk slices
 * @param maxIntentsPerChunk maximum intents retained in one chunk slice
 * @param maxWorkUnits maximum work units
 */
public record ViewpointPhysicalShapeLimits(int maxInputIntents, int maxSourceClaims, int maxActiveClaims,
		int maxTransitions, int maxAccessPlans, int maxAccessCells, int maxChunks, int maxIntentsPerChunk,
		long maxWorkUnits) {
	/**
	 * Hashed first in rootSha256(), so changing it changes the digest of every envelope even when
	 * no ceiling changes.
	 */
	public static final int BUDGET_VERSION = 1;
	/**
	 * Hard caps: each constructor argument must lie between 1 and its cap, inclusive, and zero or
	 * negative values are rejected just like values above the cap.
	 */
	public static final int HARD_MAX_INPUT_INTENTS = 1_048_576;
	public static final int HARD_MAX_SOURCE_CLAIMS = 1_048_576;
	public static final int HARD_MAX_ACTIVE_CLAIMS = 1_048_576;
	public static final int HARD_MAX_TRANSITIONS = 1_048_576;
	public static final int HARD_MAX_ACCESS_PLANS = 65_536;
	public static final int HARD_MAX_ACCESS_CELLS = 1_048_576;
	public static final int HARD_MAX_CHUNKS = 262_144;
	public static final int HARD_MAX_INTENTS_PER_CHUNK = 1_048_576;
	public static final long HARD_MAX_WORK_UNITS = 268_435_456L;

	public ViewpointPhysicalShapeLimits(int maxInputIntents, int maxSourceClaims, int maxActiveClaims,
			int maxTransitions, int maxAccessPlans, int maxAccessCells, int maxChunks, int maxIntentsPerChunk,
			long maxWorkUnits) {
		require(maxInputIntents, HARD_MAX_INPUT_INTENTS, "maxInputIntents");
		require(maxSourceClaims, HARD_MAX_SOURCE_CLAIMS, "maxSourceClaims");
		require(maxActiveClaims, HARD_MAX_ACTIVE_CLAIMS, "maxActiveClaims");
		require(maxTransitions, HARD_MAX_TRANSITIONS, "maxTransitions");
		require(maxAccessPlans, HARD_MAX_ACCESS_PLANS, "maxAccessPlans");
		require(maxAccessCells, HARD_MAX_ACCESS_CELLS, "maxAccessCells");
		require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
		require(maxIntentsPerChunk, HARD_MAX_INTENTS_PER_CHUNK, "maxIntentsPerChunk");
		// The work-unit ceiling is a long, so it is checked inline rather than by the int-only
		// require helper, using the same 1-to-cap rule.
		if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS)
			throw new IllegalArgumentException("invalid maxWorkUnits");
		this.maxInputIntents = maxInputIntents;
		this.maxSourceClaims = maxSourceClaims;
		this.maxActiveClaims = maxActiveClaims;
		this.maxTransitions = maxTransitions;
		this.maxAccessPlans = maxAccessPlans;
		this.maxAccessCells = maxAccessCells;
		this.maxChunks = maxChunks;
		this.maxIntentsPerChunk = maxIntentsPerChunk;
		this.maxWorkUnits = maxWorkUnits;
	}

	/**
	 * Sets every ceiling to its hard cap, so this is the largest budget the constructor accepts.
	 */
	public static ViewpointPhysicalShapeLimits defaults() {
		return new ViewpointPhysicalShapeLimits(HARD_MAX_INPUT_INTENTS, HARD_MAX_SOURCE_CLAIMS, HARD_MAX_ACTIVE_CLAIMS,
				HARD_MAX_TRANSITIONS, HARD_MAX_ACCESS_PLANS, HARD_MAX_ACCESS_CELLS, HARD_MAX_CHUNKS,
				HARD_MAX_INTENTS_PER_CHUNK, HARD_MAX_WORK_UNITS);
	}

	/**
	 * Feeds the version and all nine ceilings in declaration order into a digest started with a
	 * fixed label. Two envelopes share a root only if every value matches, and
	 * ViewpointPhysicalShapePlan compares this root against the limits root recorded in its
	 * receipt.
	 */
	public String rootSha256() {
		return new CanonicalSha256("dtc-road-network:viewpoint-physical-shape-limits:v1").put((long) BUDGET_VERSION)
				.put(maxInputIntents).put(maxSourceClaims).put(maxActiveClaims).put(maxTransitions)
				.put(maxAccessPlans).put(maxAccessCells).put(maxChunks).put(maxIntentsPerChunk)
				.put(maxWorkUnits).finish();
	}

	/**
	 * Throws IllegalArgumentException naming the field; for example, a maxChunks of 0 or 262,145
	 * fails, while 1 and 262,144 pass.
	 */
	private static void require(int value, int max, String name) {
		if (value <= 0 || value > max)
			throw new IllegalArgumentException("invalid " + name);
	}
}
