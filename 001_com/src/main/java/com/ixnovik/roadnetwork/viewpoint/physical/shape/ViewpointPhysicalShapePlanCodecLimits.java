/*
 * Sets and checks the decode budget for the shape-plan codec: byte size, counts of intents,
 * chunks, source shapes, active references, transitions and guard profiles, a per-chunk intent
 * cap, and work units. The constructor range-checks each value, defaults() picks a default budget,
 * and rootSha256() digests the chosen values so that a budget can be identified.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Decode budget for the physical shape-plan codec.
 */
public record ViewpointPhysicalShapePlanCodecLimits(int maxBytes, int maxIntents, int maxChunks,
		int maxSourceShapes, int maxActiveReferences, int maxTransitions, int maxGuardProfiles,
		int maxIntentsPerChunk, long maxWorkUnits) {
	/**
	 * Hashed first in rootSha256(), so changing it changes the digest of every budget.
	 */
	public static final int BUDGET_VERSION = 1;
	/**
	 * Each int argument must lie between 1 and its HARD_MAX cap, inclusive; the default byte limit
	 * below is half of this byte cap.
	 */
	public static final int HARD_MAX_BYTES = 67_108_864;
	public static final int DEFAULT_MAX_BYTES = 33_554_432;
	public static final int HARD_MAX_INTENTS = 1_048_576;
	public static final int HARD_MAX_CHUNKS = 262_144;
	public static final int HARD_MAX_SOURCE_SHAPES = 1_048_576;
	public static final int HARD_MAX_ACTIVE_REFERENCES = 1_048_576;
	public static final int HARD_MAX_TRANSITIONS = 1_048_576;
	public static final int HARD_MAX_GUARD_PROFILES = 1_048_576;
	public static final int HARD_MAX_INTENTS_PER_CHUNK = 1_048_576;
	public static final long HARD_MAX_WORK_UNITS = 268_435_456L;

	public ViewpointPhysicalShapePlanCodecLimits(int maxBytes, int maxIntents, int maxChunks,
			int maxSourceShapes, int maxActiveReferences, int maxTransitions,
			int maxGuardProfiles, int maxIntentsPerChunk, long maxWorkUnits) {
		require(maxBytes, HARD_MAX_BYTES, "maxBytes");
		require(maxIntents, HARD_MAX_INTENTS, "maxIntents");
		require(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
		require(maxSourceShapes, HARD_MAX_SOURCE_SHAPES, "maxSourceShapes");
		require(maxActiveReferences, HARD_MAX_ACTIVE_REFERENCES, "maxActiveReferences");
		require(maxTransitions, HARD_MAX_TRANSITIONS, "maxTransitions");
		require(maxGuardProfiles, HARD_MAX_GUARD_PROFILES, "maxGuardProfiles");
		require(maxIntentsPerChunk, HARD_MAX_INTENTS_PER_CHUNK, "maxIntentsPerChunk");
		// maxWorkUnits is a long, so it is checked inline using the same 1-to-cap rule.
		if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS)
			throw new IllegalArgumentException("invalid maxWorkUnits");
		this.maxBytes = maxBytes;
		this.maxIntents = maxIntents;
		this.maxChunks = maxChunks;
		this.maxSourceShapes = maxSourceShapes;
		this.maxActiveReferences = maxActiveReferences;
		this.maxTransitions = maxTransitions;
		this.maxGuardProfiles = maxGuardProfiles;
		this.maxIntentsPerChunk = maxIntentsPerChunk;
		this.maxWorkUnits = maxWorkUnits;
	}

	/** Default budget; callers may explicitly raise the byte limit up to
	 * {@link #HARD_MAX_BYTES}. */
	public static ViewpointPhysicalShapePlanCodecLimits defaults() {
		// Uses the default byte limit of 33,554,432 and the hard cap for every other field.
		return new ViewpointPhysicalShapePlanCodecLimits(DEFAULT_MAX_BYTES, HARD_MAX_INTENTS,
				HARD_MAX_CHUNKS, HARD_MAX_SOURCE_SHAPES, HARD_MAX_ACTIVE_REFERENCES,
				HARD_MAX_TRANSITIONS, HARD_MAX_GUARD_PROFILES, HARD_MAX_INTENTS_PER_CHUNK,
				HARD_MAX_WORK_UNITS);
	}

	public String rootSha256() {
		// Feeds the version, widened to long, and the nine limits in declaration order into a
		// digest started with a fixed label.
		return new CanonicalSha256("dtc-road-network:viewpoint-physical-shape-codec-limits:v1")
				.put((long) BUDGET_VERSION)
				.put(maxBytes).put(maxIntents).put(maxChunks).put(maxSourceShapes)
				.put(maxActiveReferences).put(maxTransitions).put(maxGuardProfiles)
				.put(maxIntentsPerChunk).put(maxWorkUnits)
				.finish();
	}

	/**
	 * Zero, negative values and values above the cap all throw IllegalArgumentException naming the
	 * field.
	 */
	private static void require(int value, int maximum, String name) {
		if (value <= 0 || value > maximum)
			throw new IllegalArgumentException("invalid " + name);
	}
}
